/*
 * Stand-in of the host platform (report template): one block of a report's data: the source entity it reads
 * and, per report column, the source field it reads the value from. getRepoColSrcColMap holds the field
 * as the block names it; getRepoColFullSrcColMap holds the full path from the source entity (through
 * references and entries) and wins where both name a column (kd.bos.standin.Reports reads the block).
 */
package kd.bplat.scmc.report.conf;

import java.util.LinkedHashMap;
import java.util.Map;

public class SrcBlockConf {

    private final String srcEntity;
    private final Map<String, String> repoColSrcColMap = new LinkedHashMap<>();
    private final Map<String, String> repoColFullSrcColMap = new LinkedHashMap<>();

    public SrcBlockConf(String srcEntity) {
        this.srcEntity = srcEntity;
    }

    public String getSrcEntity() {
        return srcEntity;
    }

    /** Report column -> source field; the handle may add to it. */
    public Map<String, String> getRepoColSrcColMap() {
        return repoColSrcColMap;
    }

    /** Report column -> full path of the source field; the handle may add to it. */
    public Map<String, String> getRepoColFullSrcColMap() {
        return repoColFullSrcColMap;
    }
}
