package com.jallelor.sdk.quality;

/**
 * The server's quality expressions for one claim: too close (tc), too far (tf), too bright (tb),
 * score (sd), default score (ev), timeout (su), face lost (sl) and lux (cl). The text getters give
 * the same expressions for the debug output.
 */
public class QualityExpressions {
    private final String tc;
    private final String tf;
    private final String tb;
    private final String sd;
    private final String ev;
    private final String su;
    private final String sl;
    private final String cl;

    public QualityExpressions(String tc, String tf, String tb, String sd, String ev, String su, String sl, String cl) {
        this.tc = tc;
        this.tf = tf;
        this.tb = tb;
        this.sd = sd;
        this.ev = ev;
        this.su = su;
        this.sl = sl;
        this.cl = cl;
    }

    public String getTcText() { return tc; }
    public String getTfText() { return tf; }
    public String getTbText() { return tb; }
    public String getSdText() { return sd; }
    public String getEvText() { return ev; }
    public String getSuText() { return su; }
    public String getSlText() { return sl; }
    public String getClText() { return cl; }

    public String getTooCloseExpression() { return tc; }
    public String getTooFarExpression() { return tf; }
    public String getTooBrightExpression() { return tb; }
    public String getScoreExpression() { return sd; }
    public String getDefaultScoreExpression() { return ev; }
    public String getTimeoutExpression() { return su; }
    public String getFaceLostExpression() { return sl; }
    public String getLuxExpression() { return cl; }
}
