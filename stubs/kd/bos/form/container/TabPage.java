/* Stand-in of the host platform: a tab page; keeps its title. */
package kd.bos.form.container;

import kd.bos.dataentity.entity.LocaleString;
import kd.bos.form.control.RichTextEditor;

public class TabPage extends RichTextEditor {

    private LocaleString title;

    public void setText(LocaleString title) {
        this.title = title;
    }

    public LocaleString getTitle() {
        return title;
    }
}
