/*
 * Holds the server addresses the app uses, plus two pieces of shared mutable state. Entries ending
 * in "=" are roots: callers append a value, sometimes URL-encoded, to form the request. The other
 * entries are complete addresses that are used as they stand. The static fields are shared by
 * every class in the process and are not synchronized, so they should only be read and written on
 * one thread.
 */
package ie.valvovo.ftv1;

import java.util.ArrayList;

public class Configuration {
    /**
     * A root like this gets a value appended directly after "=", so any value with reserved
     * characters has to be encoded by the caller.
     */
    public static final String loginUrlRoot     = "https://www.streamtv.example/rayon/GtvLoginTry14.aspx?email=";
    public static final String chanUrlRoot      = "https://www.streamtv.example/rayon/variantGtv/";
    public static final String freeSampleUrl    = "https://www.streamtv.example/rayon/FreeSampleVar/var.m3u8";
    public static final String playbackUrlRoot  = "https://www.streamtv.example/rayon/variantPBG/";
    public static final String chanListURL      = "http://www.streamtv.example/rayon/GtvGetChanListV02.aspx";
    public static final String chanCodesURL     = "http://www.streamtv.example/rayon/GtvGetChanCodes.aspx";
    public static final String progInfoUrlRoot  = "http://www.streamtv.example/rayon/GtvGetOneChan.aspx?chan=";
    public static final String chanFavesUrlRoot = "http://www.streamtv.example/rayon/GtvGetFavesList.aspx?list=";
    /**
     * EpgByTime appends the URL-encoded selected value to this root when it is in channel mode.
     */
    public static final String epgChanUrlRoot   = "http://www.streamtv.example/rayon/GtvGetEpgChanV02.aspx?chan=";
    public static final String epgSearchUrlRoot = "http://www.streamtv.example/rayon/GtvDoEpgLookupV02.aspx?q=";
    /**
     * EpgByTime appends the encoded slot and, in faves mode, "&chans=" followed by the encoded
     * favourite list.
     */
    public static final String epgByTimeUrlRoot = "http://www.streamtv.example/rayon/GtvGetEpgSlot.aspx?slot=";
    public static final String epgThreeHourUrlRoot="http://www.streamtv.example/rayon/GtvGetEpgThree.aspx?start=";
    public static final String epgByDayUrlRoot  = "http://www.streamtv.example/rayon/GtvGetEpgDay.aspx?offset=";
    public static final String tokenCheckUrlRoot= "https://www.streamtv.example/rayon/GtvInitToken14.aspx?token=";
    public static final String chanIconListUrl  = "http://www.streamtv.example/rayon/GtvGetIconList.aspx";
    
    /**
     * Complete pages that are opened as they stand, with nothing appended.
     */
    public static final String signupUrl        = "https://www.streamtv.example/signup-start.aspx";
    public static final String upgradeUrl       = "https://www.streamtv.example/Upgrade.aspx";            
    public static final String lostPwdUrl       = "https://www.streamtv.example/mock/GtvLostPassword.aspx";
    
    public static final String mainHelpUrl      = "http://www.streamtv.example/mock/GtvHelpMainV03.htm";
    public static final String unregHelpUrl     = "http://www.streamtv.example/mock/GtvHelpUnregV03.htm";    
   
    /**
     * These three roots take the device token straight after "token="; AcctMenu builds the status
     * and history URLs from the first two.
     */
    public static final String acctStatusUrlRoot    = "https://www.streamtv.example/mock/GtvAcctStatus.aspx?token=";
    public static final String acctHistUrlRoot      = "https://www.streamtv.example/mock/GtvAcctHistory.aspx?token=";
    public static final String acctChangeBankUrlRoot= "https://www.streamtv.example/mock/GtvChangeBank.aspx?token=";
    
    // STATIC OBJECTS
    public static ArrayList<String> chansInPackage = new ArrayList<String>();
    /**
     * Static, so the value and the channel list above last for the life of the process and are
     * reset only when it restarts.
     */
    public static boolean bOnTopPackage = true;
}
