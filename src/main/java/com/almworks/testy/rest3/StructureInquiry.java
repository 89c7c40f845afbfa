package com.almworks.testy.rest3;

import com.almworks.jira.structure.api.error.StructureException;
import com.almworks.jira.structure.api.permissions.PermissionLevel;
import com.almworks.jira.structure.api.structure.Structure;
import com.almworks.jira.structure.api.structure.StructureManager;
import com.webcohesion.enunciate.metadata.Label;

import java.util.List;
import java.util.stream.Collectors;

import javax.xml.bind.annotation.XmlRootElement;

import org.apache.commons.lang3.StringUtils;
import org.jetbrains.annotations.Nullable;

/**
 * Points at a structure by id or by name, not both. An empty name is no constraint.
 */
@XmlRootElement
@Label("StructureInquiry")
public class StructureInquiry {
  public Long id;
  public String name;

  /**
   * The id of the structure the current user can view, or null when nothing is asked for.
   */
  @Nullable
  public Long resolve(StructureManager structureManager) throws InvalidInquireException {
    // An id takes precedence. Giving a non-empty name as well is an error rather than a
    // tie-breaker.
    if (id != null) {
      if (StringUtils.isNotEmpty(name))
        throw new InvalidInquireException("<structure> can have either id or name");
      try {
        // Any StructureException that getStructure throws is reported as not found.
        return structureManager.getStructure(id, PermissionLevel.VIEW).getId();
      } catch (StructureException e) {
        throw new InvalidInquireException("Structure " + id + " is not found", e);
      }
    }
    // A null id with a null or empty name means no structure constraint.
    if (StringUtils.isEmpty(name))
      return null;
    // several structures with the same name can't be told apart, so none is found
    List<Structure> found = structureManager.getAllStructures(PermissionLevel.VIEW).stream()
      .filter(structure -> name.equals(structure.getName())).collect(Collectors.toList());
    // Matching is exact and case-sensitive, and covers only structures the user can view. Zero
    // matches and two or more matches are both reported as not found.
    if (found.size() != 1)
      throw new InvalidInquireException("Structure '" + name + "' is not found");
    return found.get(0).getId();
  }
}
