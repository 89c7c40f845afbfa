// Stand-in for the Structure API type ItemIdentity (host API, not served by any registry).
package com.almworks.jira.structure.api.item;

import java.text.ParseException;
import java.util.Objects;

import org.jetbrains.annotations.NotNull;
import org.jetbrains.annotations.Nullable;

/**
 * Text form is "type/id". Ids that are canonical long numbers are long ids, everything else is a
 * string id, so parse(toString()) always gives an equal identity.
 */
public final class ItemIdentity {
  private final String myItemType;
  private final long myLongId;
  private final String myStringId;

  private ItemIdentity(String itemType, long longId, String stringId) {
    myItemType = itemType;
    myLongId = longId;
    myStringId = stringId;
  }

  @NotNull
  public static ItemIdentity longId(String itemType, long id) {
    return new ItemIdentity(checkType(itemType), id, null);
  }

  /** A string id that reads as a long number becomes a long id, as parse() would make it. */
  @NotNull
  public static ItemIdentity stringId(String itemType, String id) {
    checkType(itemType);
    if (id == null || id.isEmpty()) throw new IllegalArgumentException("empty id");
    Long number = asLong(id);
    return number != null ? new ItemIdentity(itemType, number, null) : new ItemIdentity(itemType, 0, id);
  }

  @NotNull
  public static ItemIdentity parse(@Nullable String text) throws ParseException {
    if (text == null) throw new ParseException("null item identity", 0);
    int slash = text.indexOf('/');
    if (slash < 0) throw new ParseException("no '/' in item identity: " + text, 0);
    if (slash == 0) throw new ParseException("empty item type: " + text, 0);
    if (slash == text.length() - 1) throw new ParseException("empty item id: " + text, slash + 1);
    return stringId(text.substring(0, slash), text.substring(slash + 1));
  }

  private static String checkType(String itemType) {
    if (itemType == null || itemType.isEmpty() || itemType.indexOf('/') >= 0)
      throw new IllegalArgumentException("bad item type: " + itemType);
    return itemType;
  }

  // Only the canonical form counts ("7", "-7"; not "07" or "+7"), so toString() gives the text back.
  private static Long asLong(String s) {
    try {
      long v = Long.parseLong(s);
      return Long.toString(v).equals(s) ? v : null;
    } catch (NumberFormatException e) {
      return null;
    }
  }

  @NotNull
  public String getItemType() {
    return myItemType;
  }

  public boolean isLongId() {
    return myStringId == null;
  }

  public long getLongId() {
    return myLongId;
  }

  @Nullable
  public String getStringId() {
    return myStringId;
  }

  @Override
  public boolean equals(Object o) {
    if (this == o) return true;
    if (!(o instanceof ItemIdentity)) return false;
    ItemIdentity that = (ItemIdentity) o;
    return myLongId == that.myLongId && myItemType.equals(that.myItemType) && Objects.equals(myStringId, that.myStringId);
  }

  @Override
  public int hashCode() {
    return Objects.hash(myItemType, myLongId, myStringId);
  }

  @Override
  public String toString() {
    return myItemType + "/" + (myStringId != null ? myStringId : Long.toString(myLongId));
  }
}
