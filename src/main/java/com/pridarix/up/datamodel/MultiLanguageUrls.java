/*
 * Holds one URL per supported language and picks the one for the app's current language code,
 * falling back to the "default" entry. Fields are filled from JSON keys of the same names, with
 * zh-Hans, zh-Hant and default mapped through JsonProperty.
 */
package com.pridarix.up.datamodel;

import com.fasterxml.jackson.annotation.JsonProperty;
import com.pridarix.up.utils.Utils;

public class MultiLanguageUrls
{
    public String pt;
    public String ko;
    @JsonProperty("default")
    public String forRestOfThem;
    public String en;
    public String it;
    public String fr;
    public String de;
    public String es;
    public String ru;
    public String nl;


    // languages with special account for chinese:
    // zh-hans, zh-hant + hk
    @JsonProperty("zh-Hans")
    public String zh_Hans;
    @JsonProperty("zh-Hant")
    public String zh_Hant;
    public String hk;



    public String getUrl()
    {
        // Must not be null, since equals is called on it.
        String appLanguageCode = Utils.getLanguageCode();
        String correctUrl = "";
        // Codes are compared exactly and case-sensitively, so "pt-BR" matches nothing and gets the
        // default URL. The result is null when the matching field was never set, even if a default
        // exists.
        if(appLanguageCode.equals("zh-Hans"))
        {
            correctUrl = this.zh_Hans;
        }
        else if (appLanguageCode.equals("zh-Hant"))
        {
            correctUrl = this.zh_Hant;

        }
        else if (appLanguageCode.equals("ko"))
        {
            correctUrl = this.ko;

        }
        else if (appLanguageCode.equals("pt"))
        {
            correctUrl = this.pt;

        }
        else if (appLanguageCode.equals("nl"))
        {
            correctUrl = this.nl;

        }
        else if (appLanguageCode.equals("ru"))
        {
            correctUrl = this.ru;

        }
        else if (appLanguageCode.equals("es"))
        {
            correctUrl = this.es;

        }
        else if (appLanguageCode.equals("hk"))
        {
            correctUrl = this.hk;

        }
        else if (appLanguageCode.equals("it"))
        {
            correctUrl = this.it;

        }
        else if (appLanguageCode.equals("de"))
        {
            correctUrl = this.de;

        }
        else if (appLanguageCode.equals("en"))
        {
            correctUrl = this.en;

        }
        else if (appLanguageCode.equals("fr"))
        {
            correctUrl = this.fr;

        }
        else
        {
            correctUrl = this.forRestOfThem;
        }

        return  correctUrl;
    }
}
