/*
 * Copies a matcher's current match into an immutable list of group strings, so later use of the
 * matcher cannot change it. The matcher must hold a successful match, or start(group) throws.
 */
package unnamed;

import java.util.ArrayList;
import java.util.Collections;
import java.util.List;
import java.util.regex.Matcher;

/** A match that a matcher has found in input. */
public final class RegexMatch {
    private final List<String> groupValues;

    public RegexMatch(Matcher matcher, CharSequence input) {
        // The groups of the match, group 0 first; "" for a group that took no part.
        List<String> groups = new ArrayList<>();
        // groupCount leaves out group 0, hence the <= bound; a pattern with two groups yields
        // three values.
        for (int group = 0; group <= matcher.groupCount(); group++) {
            int start = matcher.start(group);
            groups.add(start < 0 ? "" : input.subSequence(start, matcher.end(group)).toString());
        }
        groupValues = Collections.unmodifiableList(groups);
    }

    public List<String> getGroupValues() {
        return groupValues;
    }
}
