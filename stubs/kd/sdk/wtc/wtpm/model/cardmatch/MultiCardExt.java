/* Stand-in for the platform SDK's multi-card an after-match plugin hands back: the entries to save for one file and shift day. */
package kd.sdk.wtc.wtpm.model.cardmatch;

import java.util.ArrayList;
import java.util.List;

public class MultiCardExt {

    private List<MultiCardEntryExt> entryList = new ArrayList<>();

    public List<MultiCardEntryExt> getEntryList() {
        return entryList;
    }

    public void setEntryList(List<MultiCardEntryExt> entryList) {
        this.entryList = entryList;
    }
}
