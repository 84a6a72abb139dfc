package unnamed;

import java.util.AbstractList;
import java.util.regex.MatchResult;

/** The groups of a match, group 0 first; "" for a group that took no part. */
public final class GroupList extends AbstractList<String> {
    private final MatchResult match;
    private final CharSequence input;

    GroupList(MatchResult match, CharSequence input) {
        this.match = match;
        this.input = input;
    }

    @Override
    public String get(int index) {
        int start = match.start(index);
        return start < 0 ? "" : input.subSequence(start, match.end(index)).toString();
    }

    @Override
    public int size() {
        return match.groupCount() + 1;
    }
}
