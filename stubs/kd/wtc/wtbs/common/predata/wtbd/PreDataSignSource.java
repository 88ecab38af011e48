/* Stand-in for the platform's preset punch sources (wtbd_signsource): 1010_S, a card from a supplementary-sign bill. */
package kd.wtc.wtbs.common.predata.wtbd;

import kd.wtc.wtbs.wtp.enums.supple.SignCardSourceEnum;

public class PreDataSignSource {

    public static final Long PD_1010_S = SignCardSourceEnum.SOURCE_1010_S.getId();

    private PreDataSignSource() {
    }
}
