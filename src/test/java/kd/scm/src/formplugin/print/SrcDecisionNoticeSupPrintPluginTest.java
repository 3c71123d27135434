/*
 * Checks how a print plug-in handles the rows of two data sources. For the notify data source,
 * each supplier row's letter entries are flattened into separate printed rows of portal content.
 * For another data source, the row list passed in is left at its size. The supplier helper builds
 * the input rows, each holding a collection of single-text-field entries under the letters-entry
 * key.
 */
package kd.scm.src.formplugin.print;

import static org.junit.jupiter.api.Assertions.assertEquals;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.List;
import java.util.Map;

import org.junit.jupiter.api.Test;

import kd.bos.print.core.data.DataRowSet;
import kd.bos.print.core.data.field.CollectionField;
import kd.bos.print.core.data.field.TextField;
import kd.bos.standin.Printing;

class SrcDecisionNoticeSupPrintPluginTest {

    /**
     * Builds one supplier row whose letters entry holds one sub-row per argument, in argument
     * order; with no arguments the collection is empty.
     */
    private static DataRowSet supplier(String... letters) {
        List<DataRowSet> entries = new ArrayList<>();
        for (String letter : letters) {
            DataRowSet entry = new DataRowSet();
            entry.put("portalcontent", new TextField(letter));
            entries.add(entry);
        }
        DataRowSet row = new DataRowSet();
        row.put("lettersentry", new CollectionField(entries));
        return row;
    }

    @Test
    void eachLetterEntryPrintsAsItsOwnRow() {
        // Arrays.asList gives a fixed-size list, so the rows are copied into an ArrayList that the
        // plug-in may grow or shrink.
        List<DataRowSet> rows = new ArrayList<>(Arrays.asList(supplier("win A", "win B"), supplier("lose C")));

        Map<String, List<Object>> printed = Printing.print(new SrcDecisionNoticeSupPrintPlugin(), "src_notifycomp",
                rows, SrcDecisionNoticeSupPrintPlugin.PORTALCONTENT_ENTRY_TEXT);

        // Suppliers with two letters and one letter must print three values in supplier-then-entry
        // order, so every entry is printed and not only the first of each supplier.
        assertEquals(Arrays.asList("win A", "win B", "lose C"),
                printed.get(SrcDecisionNoticeSupPrintPlugin.PORTALCONTENT_ENTRY_TEXT));
    }

    @Test
    void otherDataSourcesKeepTheirRows() {
        List<DataRowSet> rows = new ArrayList<>(Collections.singletonList(supplier("x")));
        SrcDecisionNoticeSupPrintPlugin plugin = new SrcDecisionNoticeSupPrintPlugin();

        Printing.print(plugin, "src_decision", rows);

        // The single row survives because this data source is not one the plug-in expands.
        assertEquals(1, rows.size());
    }
}
