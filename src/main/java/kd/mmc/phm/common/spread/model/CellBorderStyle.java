/*
 * Mutable holder of two string lists, blc and bls; both stay null until set, and each setter keeps
 * the list passed in rather than a copy.
 */
package kd.mmc.phm.common.spread.model;

import java.util.List;

/**
 * 单元格边框：颜色与线型
 */
public class CellBorderStyle {

    private List<String> blc;
    private List<String> bls;

    public List<String> getBlc() {
        return blc;
    }

    public void setBlc(List<String> blc) {
        this.blc = blc;
    }

    public List<String> getBls() {
        return bls;
    }

    public void setBls(List<String> bls) {
        this.bls = bls;
    }
}
