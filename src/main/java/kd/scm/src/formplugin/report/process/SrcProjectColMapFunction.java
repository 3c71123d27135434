/*
 * Fills the publish, open and decision date columns of each report row from date maps held in the
 * shared SrcProjectRptParam. The maps are keyed by the row's "id" value as a string. Only columns
 * listed in the param's show key columns are touched. The row meta is passed in from the dataset
 * being mapped and is returned unchanged as the result meta.
 */
package kd.scm.src.formplugin.report.process;

import java.util.Date;
import java.util.Set;

import kd.bos.algo.RowMeta;
import kd.bos.algox.MapFunction;
import kd.bos.algox.RowX;

public class SrcProjectColMapFunction extends MapFunction {
    private static final long serialVersionUID = 639455163698307372L;
    private RowMeta rowMeta;
    private SrcProjectRptParam param;

    public SrcProjectColMapFunction(SrcProjectRptParam param, RowMeta rowMeta) {
        this.rowMeta = rowMeta;
        this.param = param;
    }

    @Override
    public RowX map(RowX rowX) {
        Integer idIndex = rowMeta.getFieldIndex("id");
        // The id is turned into a string to match the map keys, which are built with
        // String.valueOf; for example a project id of 1001 looks up "1001".
        Object value = rowX.get(idIndex);

        Set<String> showKeyCols = param.getShowKeyCols();
        if(showKeyCols.contains("publishdate")) {
            Date publishDate = param.getPublishDateMap().get(String.valueOf(value));
            setDate(rowX, "publishdate",publishDate);
        }
        if(showKeyCols.contains("opendate")){
            Date openDate = param.getOpenDateMap().get(String.valueOf(value));
            setDate(rowX, "opendate",openDate);
        }
        if(showKeyCols.contains("decisiondate")){
            Date decisionDate = param.getDecisionDateMap().get(String.valueOf(value));
            setDate(rowX, "decisiondate",decisionDate);
        }

        return rowX;
    }

    /**
     * A missing date, or a column absent from the row meta, leaves the row's existing value in
     * place.
     */
    private void setDate(RowX rowX,String pro, Date date){
        if(date!=null){
            Integer index = rowMeta.getFieldIndex(pro);
            if(null!=index){
                rowX.set(index, date);
            }
        }
    }

    public RowMeta getResultRowMeta() {
        return rowMeta;
    }

}
