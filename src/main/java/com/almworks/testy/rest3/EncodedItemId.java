/*
 * Converts a URL path segment to an item identity or an issue reference, and back. A segment
 * containing '!' is unescaped by decodeText and parsed as an ItemIdentity. Otherwise it is an
 * issue id when it parses as a long, or an issue key when it matches the weak key pattern. A key
 * is resolved only later, by decode, through the search service. encode is the inverse used when
 * building URLs, so both escape tables must change together. Malformed input raises a
 * WebApplicationException carrying the notFound response.
 */
package com.almworks.testy.rest3;

import com.almworks.jira.structure.api.item.CoreIdentities;
import com.almworks.jira.structure.api.item.ItemIdentity;

import java.text.ParseException;
import java.util.regex.Pattern;

import javax.ws.rs.WebApplicationException;

import org.jetbrains.annotations.NotNull;
import org.jetbrains.annotations.Nullable;

import static com.almworks.testy.rest3.TestyApiUtil.notFound;
import static com.almworks.testy.rest3.TestyApiUtil.resolveIssueKey;

public class EncodedItemId {
  /**
   * Matches weak issue key like 'TST-143'
   */
  private static final Pattern WEAK_ISSUE_KEY = Pattern.compile(".+-\\d+");

  private final ItemIdentity myItemIdentity;
  private final String myIssueKey;

  public EncodedItemId(String encoded) throws WebApplicationException {
    if (encoded.indexOf('!') >= 0) {
      try {
        myItemIdentity = ItemIdentity.parse(decodeText(encoded));
      } catch (ParseException e) {
        throw cannotDecode();
      }
      myIssueKey = null;
    } else {
      // After construction one of the two fields holds the reference and the other is null.
      ItemIdentity issueIdIdentity; String issueKey;
      try {
        issueIdIdentity = CoreIdentities.issue(Long.parseLong(encoded));
        issueKey = null;
      } catch (NumberFormatException e) {
        if (!WEAK_ISSUE_KEY.matcher(encoded).matches()) {
          throw cannotDecode();
        }
        issueIdIdentity = null;
        issueKey = encoded;
      }
      myItemIdentity = issueIdIdentity;
      myIssueKey = issueKey;
    }
  }

  /**
   * Maps '!' back to '/' and '+' back to ' ' first, then expands backtick escapes: `` to `, `b to
   * \, `c to ;, `e to ! and `p to +. Escapes are expanded after the bulk replacement, so escaped
   * '!' and '+' survive it. For example, "qn!34`e" becomes "qn/34`e" and then "qn/34!". A backtick
   * at the end, or an unknown escape letter, is rejected.
   */
  private static String decodeText(String encoded) {
    encoded = encoded.replace('!', '/').replace('+', ' ');
    StringBuilder result = new StringBuilder();
    int prev = 0;
    int index;
    while ((index = encoded.indexOf('`', prev)) >= 0) {
      if (index >= encoded.length() - 1) throw cannotDecode();
      result.append(encoded.substring(prev, index));
      char next = encoded.charAt(index + 1);
      if (next == '`') {
        result.append('`');
      } else if (next == 'b') {
        result.append('\\');
      } else if (next == 'c') {
        result.append(';');
      } else if (next == 'e') {
        result.append('!');
      } else if (next == 'p') {
        result.append('+');
      } else {
        throw cannotDecode();
      }
      // Skip both characters of the escape pair.
      prev = index + 2;
    }
    if (prev < encoded.length()) {
      result.append(encoded.substring(prev));
    }
    return result.toString();
  }

  /**
   * The order matters: backticks are doubled first so later escapes are not re-escaped, '!' is
   * escaped before '/' turns into '!', and '+' is escaped before spaces turn into '+'. For
   * example, "a/b c" becomes "a!b+c".
   */
  public static String encode(ItemIdentity id) {
    return id.toString()
      .replaceAll("`", "``")
      .replaceAll("!", "`e")
      .replaceAll("/", "!")
      .replaceAll("\\+", "`p")
      .replaceAll(" ", "+")
      .replaceAll("\\\\", "`b")
      .replaceAll(";", "`c");
  }

  @NotNull
  private static WebApplicationException cannotDecode() {
    return new WebApplicationException(notFound("Cannot decode item identity"));
  }

  @Nullable
  public ItemIdentity getItemIdentity() {
    return myItemIdentity;
  }

  @Nullable
  public String getIssueKey() {
    return myIssueKey;
  }

  @NotNull
  public ItemIdentity decode(SearchServiceWrapper searchService) throws InvalidInquireException {
    // An issue key is resolved on each call, and each call queries the search service again.
    if (myItemIdentity != null) return myItemIdentity;
    return resolveIssueKey(searchService, myIssueKey);
  }
}
