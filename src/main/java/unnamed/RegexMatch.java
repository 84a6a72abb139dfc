package unnamed;

import java.util.List;
import java.util.regex.Matcher;

/** A match that a matcher has found in input. */
public final class RegexMatch {
    private final GroupList groupValues;

    public RegexMatch(Matcher matcher, CharSequence input) {
        groupValues = new GroupList(matcher.toMatchResult(), input);
    }

    public List<String> getGroupValues() {
        return groupValues;
    }
}
