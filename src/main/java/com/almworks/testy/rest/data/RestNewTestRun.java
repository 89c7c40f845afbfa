/*
 * JSON body for a new test run: a name and a structure id that may be null.
 */
package com.almworks.testy.rest.data;

import com.webcohesion.enunciate.metadata.Label;

import javax.xml.bind.annotation.XmlRootElement;

import org.jetbrains.annotations.Nullable;

@XmlRootElement
@Label("NewTestRun")
public class RestNewTestRun {
  public String name;
  @Nullable
  public Long structureId;
}
