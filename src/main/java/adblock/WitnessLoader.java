/*
 * Reads the app's "witness.tsv" file from internal storage on the calling thread and posts a
 * result to the ShieldActivity's UI thread. Mode 0 summarizes the file for the query host and
 * posts only the summary's level. Any other mode also groups each parsed sighting by host and
 * looks the host up through AppUtils.fetchSiteInfo. It then posts the record sentence, the site
 * summary and the grouped text together. The shield bar's record button runs mode 1 on the
 * activity's worker.
 */
package adblock;

import app.evvatro.vpn.R;
import app.evvatro.vpn.ShieldActivity;

import java.io.File;
import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.List;

import kotlin.collections.CollectionsKt;
import kotlin.io.FilesKt;
import kotlin.text.Charsets;

public final class WitnessLoader implements Runnable {
    public final int mode;
    public final ShieldActivity activity;
    public final String query;

    public WitnessLoader(ShieldActivity activity, String query, int mode) {
        this.mode = mode;
        this.activity = activity;
        this.query = query;
    }

    @Override
    public final void run() {
        switch (mode) {
            case 0:
                loadLevel(activity, query);
                return;
            default:
                loadRecord(activity, query);
                return;
        }
    }

    private static void loadLevel(ShieldActivity shieldActivity, String query) {
        Object level = null;
        List lines = CollectionsKt.emptyList();
        File file = new File(shieldActivity.getFilesDir(), "witness.tsv");
        // A missing file counts as an empty list of lines. When there is no summary, a null level
        // is posted.
        SiteSummary site = AppUtils.summarizeSite(query, file.isFile() ? FilesKt.readLines(file, Charsets.UTF_8) : lines);
        Object found = site != null ? site.level : level;
        shieldActivity.runOnUiThread(new TaskRunnable(found, shieldActivity, 10));
    }

    private static void loadRecord(ShieldActivity shieldActivity, String query) {
        Object recordText = null;
        List lines = CollectionsKt.emptyList();
        File file = new File(shieldActivity.getFilesDir(), "witness.tsv");
        if (file.isFile()) {
            lines = FilesKt.readLines(file, Charsets.UTF_8);
        }
        ArrayList seenList = new ArrayList<>();
        for (String line : (List<String>) lines) {
            // Lines that parseHostLine cannot turn into a Seen are skipped.
            Seen seen = AdBlockUtils.parseHostLine(line);
            if (seen != null) {
                seenList.add(seen);
            }
        }
        boolean none = seenList.isEmpty();
        String blank = "";
        String summary;
        if (none) {
            summary = "";
        } else {
            // Group the sightings by host, keeping first-seen order
            LinkedHashMap groups = new LinkedHashMap<>();
            for (Object item : seenList) {
                String host = ((Seen) item).host;
                Object group = groups.get(host);
                if (group == null) {
                    group = new ArrayList<>();
                    groups.put(host, group);
                }
                ((List) group).add(item);
            }
            // Groups are sorted by the mode-8 SortComparator, turned into text by the mode-18
            // MappingFunction, and joined with blank lines. A limit of -1 means no group is cut
            // off.
            summary = CollectionsKt.joinToString(CollectionsKt.sortedWith(groups.entrySet(), new SortComparator(8)), "\n\n", "", "", -1, "...", new MappingFunction(18));
        }
        SiteSummary site = AppUtils.summarizeSite(query, lines);
        Site record;
        // A null query, a missing record, or a record whose onRecord is false all leave the record
        // out, so recordText stays null.
        if (query == null || (record = AppUtils.fetchSiteInfo(query)) == null || !record.onRecord) {
            record = null;
        }
        if (record != null) {
            String seen = record.seen;
            // For example, sentence "S" with seen "x" gives "S x " followed by the read line,
            // while an empty seen gives "S " followed by the read line.
            String seenPart = seen.length() != 0 ? " ".concat(seen) : blank;
            String lastRead = shieldActivity.getString(R.string.record_read, record.lastRead);
            recordText = record.sentence + seenPart + " " + lastRead;
        }
        // The record text, site summary and grouped text all go to ShieldResultRunnable in mode 2
        // on the UI thread.
        shieldActivity.runOnUiThread(new ShieldResultRunnable(shieldActivity, recordText, site, summary, 2));
    }
}
