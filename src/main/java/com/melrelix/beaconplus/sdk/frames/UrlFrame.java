/*
 * Holds a URL and transmit power, decoding the URL from encoded bytes in advertised data or in a
 * connection response. checkWriteData accepts a URL only when URLEncodeDecoder finds its scheme
 * and encodes it to 2–18 bytes. Frames are compared by the URL with every space removed.
 */
package com.melrelix.beaconplus.sdk.frames;

import com.melrelix.beaconplus.sdk.Utils.Tools;
import com.melrelix.beaconplus.sdk.Utils.URLEncodeDecoder;
import com.melrelix.beaconplus.sdk.enums.FrameType;

import java.util.Arrays;
import java.util.HashMap;

public class UrlFrame extends MinewFrame {
    private int txPower;
    private String urlString;

    @Override
    public boolean checkWriteData() {
        boolean valid = false;
        if (urlString != null && !"".equals(urlString)) {
            byte[] schemeBytes = URLEncodeDecoder.encodeUriScheme(urlString);
            boolean hasScheme = schemeBytes != null;
            byte[] encodedUrl = URLEncodeDecoder.encodeUri(urlString);
            // A URL that encodes but has no recognised scheme is rejected.
            if (encodedUrl != null && !hasScheme) {
                return false;
            }
            valid = encodedUrl != null;
            if (encodedUrl != null) {
                // 19 or more encoded bytes fail and 18 pass, while a single byte fails through the
                // length > 1 rule below.
                if (encodedUrl.length >= 19) {
                    return false;
                }

                valid = encodedUrl.length > 1;
            }
        }
        return valid;
    }

    @Override
    public HashMap<String, String> getMap() {
        HashMap<String,String> map=new HashMap<>();
        map.put("Url",urlString);
        return map;
    }

    public int getTxPower() {
        return txPower;
    }

    public String getUrlString() {
        // urlString must be set; trimming and removing every space turns "a b.com " into "ab.com".
        return urlString.trim().replaceAll(" ", "");
    }

    @Override
    public boolean isaSameFrame(MinewFrame frame) {
        boolean  same=false;
        if(frame.getFrameType()==getFrameType()){
            UrlFrame urlFrame=(UrlFrame)frame;
            String url1=this.urlString.trim().replaceAll(" ","");

            // The other frame's getUrlString already strips spaces, so both sides are normalised
            // the same way.
            String url2=urlFrame.getUrlString().trim().replace(" ","");
            return url1.equals(url2);
        }
        return same;
    }

    public void setTxPower(int txPower) {
        this.txPower = txPower;
    }

    public void setUrlString(String urlString) {
        this.urlString = urlString;
    }

    @Override
    public void updateConnectionValue(byte[][] response) {
        setFrameType(FrameType.FrameURL);
        byte[] radioValue = response[0];
        byte[] advValue = response[1];
        byte[] advInterval = response[2];
        byte[] urlValue = response[3];
        radiotxPower = radioValue[0];
        advtxPower = advValue[0];
        this.advInterval = Tools.toInt(advInterval);
        // The first two bytes of the URL response are skipped before decoding.
        byte[] urlBytes = Arrays.copyOfRange(urlValue, 2, urlValue.length);
        urlString = URLEncodeDecoder.decodeUrlFromUrlBytes(urlBytes);
    }

    @Override
    public void updateValueWithData(String mServiceData) {
        setFrameType(FrameType.FrameURL);
        byte[] bytes = Tools.hexStringToByte(mServiceData);
        txPower = bytes[3];
        // Transmit power is the signed byte at index 3, and the encoded URL runs from byte 4 to
        // the end.
        urlString = URLEncodeDecoder.decodeUrlFromUrlBytes(Arrays.copyOfRange(bytes, 4, bytes.length));
    }
}
