/*
 * Reads an ad description from an XML file into an AdList of AdItem records, each holding a
 * version, a URL, an RGB color, and start and play times in milliseconds. parseAdXml walks the
 * document with a pull parser. An Ads start tag creates the list, an Ad start tag opens a current
 * item, child tags fill that item, and the Ad end tag appends it. The caller gets the AdList from
 * newAdList and passes it in to be filled; the return value is a status code, not the ads.
 */
package com.talmerex.arcvideoview;

import java.io.FileInputStream;
import java.io.IOException;
import java.util.ArrayList;
import java.util.List;

import org.xmlpull.v1.XmlPullParser;
import org.xmlpull.v1.XmlPullParserException;
import org.xmlpull.v1.XmlPullParserFactory;

public class AdXmlParser {

    private final String TAG = "AdvInXMLParser";

    //Ad Ads
    private final String TAG_ADS = "Ads";
    private final String TAG_AD = "Ad";

    private final String TAG_VER = "Ver";
    private final String TAG_URL = "URL";
    private final String TAG_COLOR = "Color";
    private final String TAG_START_TIME = "StartTimems";
    private final String TAG_PLAY_TIME = "PlayTimems";


    /**
     * Of these codes, parseAdXml only ever returns RESULT_OK, RESULT_BAD_COLOR or
     * RESULT_NO_FACTORY.
     */
    final int RESULT_OK = 0;
    final int RESULT_CODE_1 = 1;
    final int RESULT_BAD_COLOR = 2;
    final int RESULT_CODE_3 = 3;
    final int RESULT_NO_FACTORY = 4;

    class AdItem {
        int version;
        String url;
        AdColor color;
        int startTimeMs;
        int playTimeMs;

        /**
         * These defaults stand in for any child tag an Ad element leaves out; a missing or
         * rejected Color leaves the color at 0, 0, 0.
         */
        AdItem() {
            version = 0;
            url = null;
            color = new AdColor();
            startTimeMs = 0;
            playTimeMs = 0;
        }
    }

    class AdList {
        List ads;

        /**
         * ads stays null until an Ads start tag is parsed, and items are appended only once it
         * exists.
         */
        AdList() {
            ads = null;
        }
    }

    class AdColor {
        int red;
        int green;
        int blue;
    }

    public AdXmlParser() {
    }

    public AdList newAdList() {
        return new AdList();
    }

    public AdColor newAdColor() {
        return new AdColor();
    }

    /**
     * Fills ad in place and returns a status. Any exception inside the try is printed and
     * swallowed, such as a missing file, a non-numeric Ver or time, or a null ad. The caller then
     * gets the status reached so far and the items appended before the failure.
     */
    public int parseAdXml(String xmlFilePath, AdList ad)
            throws XmlPullParserException, IOException {
        if(xmlFilePath == null) {
            throw new IllegalArgumentException(
                    "ADXMLParser::ParseADXml Parameters invalid, xmlFilePath: "
                            + xmlFilePath);
        }

        log("ParseADXml xmlFilePath = " + xmlFilePath);
        int retCode = RESULT_OK;

        // Try-with-resources closes the stream on every exit, including the early
        // RESULT_NO_FACTORY return.
        try (FileInputStream fs = new FileInputStream(xmlFilePath)) {
            int eventType = -1;
            AdItem item = null;

            XmlPullParserFactory factory = XmlPullParserFactory.newInstance();
            if (factory == null) {
                return RESULT_NO_FACTORY;
            }

            factory.setNamespaceAware(true);
            XmlPullParser parser = factory.newPullParser();
            parser.setInput(fs, "utf-8");
            for (eventType = parser.getEventType(); eventType != XmlPullParser.END_DOCUMENT;) {
                switch (eventType) {
                    case XmlPullParser.START_DOCUMENT:
                        TalmeRexLog.verbose(TAG, "Start document");
                        break;
                    case XmlPullParser.END_DOCUMENT:
                        TalmeRexLog.verbose(TAG, "End document");
                        break;
                    case XmlPullParser.START_TAG:
                        TalmeRexLog.verbose(TAG, "Start tag " + parser.getName());
                        String tag = parser.getName();
                        if (tag.equals(TAG_ADS)) {
                            // A second Ads tag replaces the list and drops items already
                            // collected.
                            ad.ads = new ArrayList();
                            break;
                        } else if (tag.equals(TAG_AD)) {
                            item = new AdItem();
                            break;
                        } else if (tag.equals(TAG_VER) && item != null) {
                            item.version = Integer.valueOf(parser.nextText().trim());
                        } else if (tag.equals(TAG_URL) && item != null) {
                            item.url = parser.nextText().trim();
                        } else if (tag.equals(TAG_COLOR) && item != null) {
                            String colorValue = parser.nextText().trim();
                            // The value must be exactly six hex digits, two per channel; FF8000
                            // gives red 255, green 128, blue 0. Any other length records
                            // RESULT_BAD_COLOR but parsing goes on, and the color keeps its old
                            // value.
                            if (colorValue.length() != 6) {
                                retCode = RESULT_BAD_COLOR;
                            } else {
                                item.color.red = Integer.valueOf(colorValue.substring(0, 2), 16);
                                item.color.green = Integer.valueOf(colorValue.substring(2, 4), 16);
                                item.color.blue = Integer.valueOf(colorValue.substring(4, 6), 16);
                            }
                        } else if(tag.equals(TAG_START_TIME) && item != null) {
                            String strStartTime = parser.nextText().trim();
                            // An empty StartTimems becomes -1, while an empty PlayTimems below
                            // becomes 0.
                            if(strStartTime.isEmpty()) {
                                item.startTimeMs = -1;
                            } else {
                                item.startTimeMs = Integer.parseInt(strStartTime);
                            }
                        } else if(tag.equals(TAG_PLAY_TIME) && item != null) {
                            String strPlayTime = parser.nextText().trim();
                            if(strPlayTime.isEmpty()) {
                                item.playTimeMs = 0;
                            } else {
                                item.playTimeMs = Integer.valueOf(strPlayTime);
                            }
                        }
                    // START_TAG branches that don't break fall through to here and leave the
                    // switch.
                    default:
                        break;
                    case XmlPullParser.END_TAG:
                        TalmeRexLog.verbose(TAG, "End tag " + parser.getName());
                        String name = parser.getName();
                        if (name.equals(TAG_AD)) {
                            // Without a list from an earlier Ads tag, the item is not appended and
                            // stays current until the next Ad replaces it.
                            if (item != null && ad.ads != null) {
                                ad.ads.add(item);
                                TalmeRexLog.info(TAG, "URL=" + item.url + ",startTimems=" + item.startTimeMs + ",playTimems=" + item.playTimeMs);
                                item = null;
                            }
                        }
                        break;
                }

                eventType = parser.next();
            }
        } catch (Exception e) {
            e.printStackTrace();

        }

        return retCode;
    }

    protected  void log(String msg) {
        TalmeRexLog.verbose(TAG, msg);
    }
}
