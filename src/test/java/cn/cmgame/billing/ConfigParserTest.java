/*
 * Feeds sample XML and text answers to SdkUtil.parseResponse and checks the objects that come
 * back: the three configuration resources, the status and message of server answers, and null for
 * an unknown root tag. Each sample is written so that its expected values can be read off
 * directly.
 */
package cn.cmgame.billing;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import java.util.Arrays;

import org.junit.Before;
import org.junit.Test;

import cn.cmgame.billing.channel.ChannelPackageList;
import cn.cmgame.billing.order.ConsumeCodeConfig;
import cn.cmgame.billing.order.ConsumerCodeInfo;
import cn.cmgame.billing.order.PkgChannelInfo;
import cn.cmgame.billing.order.StaticConfig;
import cn.cmgame.sdk.response.ApiResponse;
import cn.cmgame.sdk.util.SdkUtil;

/** The SDK's own parser, with the data types registered as initializeApp registers them. */
public class ConfigParserTest extends SdkTestCase {

    @Before
    public void registerDataTypes() {
        // startGame initializes the SDK, which registers the descriptors that parseResponse needs
        // to map each root tag to its class.
        startGame(null);
    }

    private static Object parse(String text) {
        // String.getBytes uses the platform charset, and every sample here is ASCII.
        return SdkUtil.parseResponse(text.getBytes());
    }

    @Test
    public void configFilesParseToTheirResources() {
        ConsumeCodeConfig codes = (ConsumeCodeConfig) parse("<consumercodelist consumerid=\"7\" smsnumber=\"106\""
                + " contentid=\"64\" smscode=\"HJ\">"
                + "<consumercodeinfo><consumercode>111000000001</consumercode><consumername>A</consumername><price>100</price></consumercodeinfo>"
                + "<consumercodeinfo><consumercode>111000000002</consumercode><consumername>B</consumername><price>250</price></consumercodeinfo>"
                + "<consumercodeinfo><consumercode>111000000003</consumercode><consumername>C</consumername><price>x</price></consumercodeinfo>"
                + "</consumercodelist>");
        assertEquals(Arrays.asList("7", "106", "64", "HJ"), Arrays.asList(codes.getConsumerId(), codes.getSmsNumber(),
                codes.getContentId(), codes.getSmsCodeValue()));
        assertEquals(3, codes.getConsumerCodes().size());
        ConsumerCodeInfo second = codes.getConsumerCodes().get(1);
        assertEquals("111000000002 B 250", second.getConsumerCode() + " " + second.getConsumerName() + " " + second.getPriceValue());
        // A price that is not a number, "x" here, reads as 0 instead of failing the parse.
        assertEquals(0, codes.getConsumerCodes().get(2).getPriceValue());
        String xml = codes.toXmlString();
        // toXmlString writes the object back through the same adapters, items included, and ends
        // with the root's closing tag.
        assertTrue(xml, xml.contains("<consumercode>111000000002</consumercode>") && xml.endsWith("</consumercodelist>"));

        ChannelPackageList pkgs = (ChannelPackageList) parse("<pkgchannellist><pkgchannelinfo><packageid>9</packageid>"
                + "<packagename>P</packagename><channelid_gh>41</channelid_gh><channelid_pt>42</channelid_pt>"
                + "</pkgchannelinfo></pkgchannellist>");
        PkgChannelInfo pkg = pkgs.getChannelPackages().get(0);
        assertEquals("9 P 41 42", pkg.getPackageId() + " " + pkg.getPackageName() + " " + pkg.getChannelIdGh() + " " + pkg.getChannelIdPt());

        StaticConfig config = (StaticConfig) parse("<configextend><excludechannels>301, 302</excludechannels>"
                + "<phonenumberregex>^1\\d{10}$</phonenumberregex></configextend>");
        assertEquals(Arrays.asList("301", "302"), config.getExcludeChannels());
        // Entries are whole strings after the split, so "30" is not in the list even though both
        // entries begin with it.
        assertTrue(!config.getExcludeChannels().contains("30"));
        assertEquals("^1\\d{10}$", config.getPhoneNumberRegex());
    }

    @Test
    public void serverAnswersGiveTheStatusAndMessageTheCodeChecks() {
        // The line answer "hRet=0\rstatus=1800" parses to status 0 with message "1800". hRet=1
        // gives status -1, which BaseRequest reports through onFailure.
        ApiResponse ok = (ApiResponse) parse("hRet=0\rstatus=1800");
        assertEquals(0, ok.getStatus());
        assertEquals("1800", ok.getMessage());
        assertEquals(-1, ((ApiResponse) parse("hRet=1\rstatus=2")).getStatus());
        // A bare relation answer parses to status 0, with the whole text as its message; this is
        // text of the form OrderListener checks with contains.
        ApiResponse relation = (ApiResponse) parse("cmcc_emag_9_true");
        assertEquals(0, relation.getStatus());
        assertEquals("cmcc_emag_9_true", relation.getMessage());
    }

    @Test
    public void unknownRootTagGivesNull() {
        // An unknown root gives null, which BaseRequest reports as "Empty response".
        assertNull(parse("<nothing><a>1</a></nothing>"));
    }
}
