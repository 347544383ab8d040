/*
 * Exercises the EthernetManager plugin end to end by sending each method through StartApp.call
 * with the same JSON the page posts, then matching substrings of the JavaScript reply. The file
 * named by ETH0_STATE is state shared between the plugin and the tests: setUp deletes it so each
 * test starts with no static address, and assertions read it back to see what setEthernetIp wrote.
 * The settings tests use Robolectric's shadow package manager to control which settings screens
 * resolve.
 */
package com.dalnovio.inspector;

import static org.hamcrest.CoreMatchers.containsString;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertThat;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.content.pm.ActivityInfo;
import android.content.pm.ResolveInfo;
import android.provider.Settings;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import java.io.File;
import java.nio.file.Files;

// Each method is called through the bridge as the page calls it; su is the stand-in in stubs/.
@RunWith(RobolectricTestRunner.class)
public class EthernetManagerPluginTest {

    /**
     * new File throws NullPointerException when ETH0_STATE is unset, so the whole class then fails
     * to initialise.
     */
    private static final File STATE = new File(System.getenv("ETH0_STATE"));
    private MainActivity activity;

    @Before
    public void setUp() {
        // Deleting runs before the activity starts so nothing from an earlier test leaks in;
        // deleting a missing file just returns false.
        STATE.delete();
        activity = StartApp.start();
    }

    private String call(String method, String options) throws Exception {
        return StartApp.call(activity, method, options);
    }

    private String setStatic(String ip) throws Exception {
        return call("setEthernetIp", "{\"ip\":\"" + ip + "\",\"gateway\":\"192.168.0.1\"}");
    }

    private static String rejected(String message) {
        // The prefix stops at the message's closing quote with the error object left open, so
        // other fields after the message don't affect the match.
        return "\"success\":false,\"error\":{\"message\":\"" + message + "\"";
    }

    @Test
    public void setEthernetIpThenGetLocalIpAnswersThatIp() throws Exception {
        assertThat(setStatic("192.168.0.50"), containsString("\"message\":\"이더넷 IP 설정이 성공적으로 적용되었습니다.\""));
        assertThat(call("getLocalIp", "{}"), containsString("\"success\":true,\"data\":{\"ip\":\"192.168.0.50\"}"));
        // The four keys must appear adjacent and in this order, one per line, for the substring to
        // match.
        String state = new String(Files.readAllBytes(STATE.toPath()), "UTF-8");
        assertThat(state, containsString("mask=255.255.255.0\nup=1\ngw=192.168.0.1\ndns='8.8.8.8 8.8.4.4'"));
    }

    @Test
    public void setEthernetIpRejectsMissingGatewayAndBadAddress() throws Exception {
        assertThat(call("setEthernetIp", "{\"ip\":\"192.168.0.50\"}"), containsString(rejected("IP와 Gateway는 필수 입력 항목입니다.")));
        // Trailing text after the dotted address must fail the format check; the next line proves
        // neither rejected call created the state file.
        assertThat(setStatic("192.168.0.5; reboot"), containsString(rejected("잘못된 주소 형식입니다.")));
        assertFalse(STATE.exists());
    }

    @Test
    public void getLocalIpRejectsWithoutPrivateAddress() throws Exception {
        assertThat(call("getLocalIp", "{}"), containsString(rejected("루트 권한으로도 사설 IP를 찾을 수 없습니다.")));
        setStatic("172.32.0.5");
        assertThat(call("getLocalIp", "{}"), containsString(rejected("루트 권한으로도 사설 IP를 찾을 수 없습니다.")));
    }

    @Test
    public void setEthernetDhcpDropsStaticAddress() throws Exception {
        setStatic("10.1.2.3");
        assertThat(call("setEthernetDhcp", "{}"), containsString("\"message\":\"이더넷 DHCP (자동 할당) 설정이 성공적으로 적용되었습니다.\""));
        assertThat(call("getLocalIp", "{}"), containsString(rejected("루트 권한으로도 사설 IP를 찾을 수 없습니다.")));
    }

    @Test
    public void openEthernetSettingsStartsEthernetSettings() throws Exception {
        assertThat(call("openEthernetSettings", "{}"), containsString("\"success\":true"));
        // getNextStartedActivity pops the intent the plugin launched, so this checks the first
        // screen tried.
        assertEquals("android.settings.ETHERNET_SETTINGS", shadowOf(activity).getNextStartedActivity().getAction());
    }

    @Test
    public void openEthernetSettingsFallsBackToWirelessElseRejects() throws Exception {
        // With activity checking on, starting an intent nothing resolves fails, so with no
        // resolvers registered both the ethernet and wireless screens fail and the call rejects.
        shadowOf(RuntimeEnvironment.getApplication()).checkActivities(true);
        assertThat(call("openEthernetSettings", "{}"), containsString(rejected("설정 창을 열 수 없습니다.")));

        ResolveInfo wireless = new ResolveInfo();
        wireless.activityInfo = new ActivityInfo();
        wireless.activityInfo.packageName = "com.android.settings";
        wireless.activityInfo.name = "WirelessSettings";
        // Only the wireless intent gets a resolver; ethernet still fails, so success here comes
        // from the fallback.
        shadowOf(activity.getPackageManager()).addResolveInfoForIntent(new Intent(Settings.ACTION_WIRELESS_SETTINGS), wireless);
        assertThat(call("openEthernetSettings", "{}"), containsString("\"success\":true"));
        assertEquals(Settings.ACTION_WIRELESS_SETTINGS, shadowOf(activity).getNextStartedActivity().getAction());
    }
}
