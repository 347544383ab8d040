package com.dalnovio.inspector;

import android.content.Intent;
import android.provider.Settings;

import com.getcapacitor.JSObject;
import com.getcapacitor.Plugin;
import com.getcapacitor.PluginCall;
import com.getcapacitor.PluginMethod;
import com.getcapacitor.annotation.CapacitorPlugin;

import java.io.BufferedReader;
import java.io.DataOutputStream;
import java.io.InputStreamReader;

@CapacitorPlugin(name = "EthernetManager")
public class EthernetManagerPlugin extends Plugin {

    private static final String TAG = "EthernetManagerPlugin";

    // 다중 경로 탐색 로직: 루트 권한 실행 파일(su)을 가능한 모든 경로에서 찾아 프로세스를 생성합니다.
    private Process getSuProcess() throws Exception {
        // Paths are tried in order, and "su" comes first so PATH lookup is used. exec throws when
        // a file is absent, so the loop moves on to the next path. A started process does not
        // prove root was granted; a denial shows up later as a non-zero exit code or empty output.
        String[] suPaths = {
                "su",
                "/system/xbin/su",
                "/system/bin/su",
                "/sbin/su",
                "/su/bin/su",
                "/data/local/xbin/su",
                "/data/local/bin/su",
                "/system/sd/xbin/su",
                "/system/bin/failsafe/su",
                "/data/local/su",
                "/magisk/.core/bin/su",
                "/data/adb/magisk/busybox",         // BusyBox의 su applet으로 실행
                "/data/adb/ksu/bin/su"
        };

        for (String path : suPaths) {
            try {
                if (path.equals("/data/adb/magisk/busybox")) {
                    // BusyBox is a multi-call binary, so "su" must be passed as its first argument
                    // instead of running the path itself.
                    return Runtime.getRuntime().exec(new String[]{path, "su"});
                } else {
                    return Runtime.getRuntime().exec(path);
                }
            } catch (Exception e) {
                // 해당 경로에 없으면 다음 경로로 계속 탐색
            }
        }

        // 모든 단일 경로 실패 시, 마지막으로 쉘을 통해 "su" 실행
        try {
            // This is the last resort, where the shell resolves "su" through its own PATH.
            return Runtime.getRuntime().exec(new String[]{"sh", "-c", "su"});
        } catch (Exception e) {
            throw new Exception("루트 권한 실행 파일(su)을 찾을 수 없거나 실행이 거부되었습니다.\n\n" +
                    "해결 방법: Magisk 또는 KernelSU 관리자 앱을 열고, [슈퍼유저] 탭에서 DALNOVIO-Inspector 앱을 찾아 스위치를 'ON(허용)'으로 변경한 후 다시 시도해주세요.");
        }
    }

    // 루트 쉘 명령에 넣을 값은 IP 주소 문자(숫자, 16진수, '.', ':')만 허용
    private boolean isAddress(String value) {
        // Every value is concatenated into a root shell line, so only hex digits, '.' and ':' may
        // pass; spaces, quotes and ';' are refused. An empty or null value fails. Ranges are not
        // checked, so "999.1" passes.
        return value != null && value.matches("^[0-9A-Fa-f:.]+$");
    }

    // 1. 안드로이드 이더넷 설정 창 열기
    @PluginMethod
    public void openEthernetSettings(PluginCall call) {
        try {
            // This action has no public constant. If nothing handles it, startActivity throws and
            // the code falls back to wireless settings, then general settings.
            Intent intent = new Intent("android.settings.ETHERNET_SETTINGS");
            intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
            getContext().startActivity(intent);
            call.resolve();
        } catch (Exception e) {
            try {
                Intent intent = new Intent(Settings.ACTION_WIRELESS_SETTINGS);
                intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
                getContext().startActivity(intent);
                call.resolve();
            } catch (Exception ex) {
                try {
                    Intent intent = new Intent(Settings.ACTION_SETTINGS);
                    intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
                    getContext().startActivity(intent);
                    call.resolve();
                } catch (Exception ex2) {
                    call.reject("설정 창을 열 수 없습니다.");
                }
            }
        }
    }

    // 2. 현재 기기 로컬 IP 조회 (Root 권한 사용)
    @PluginMethod
    public void getLocalIp(PluginCall call) {
        Process process = null;
        try {
            process = getSuProcess();
            DataOutputStream os = new DataOutputStream(process.getOutputStream());
            BufferedReader reader = new BufferedReader(new InputStreamReader(process.getInputStream()));

            // IPv4 주소 정보만 출력하도록 -4 옵션 사용
            os.writeBytes("ip -4 addr show\n");
            // Without "exit", the su shell never ends and readLine would block waiting for end of
            // stream.
            os.writeBytes("exit\n");
            os.flush();

            String line;
            String bestIp = null;

            while ((line = reader.readLine()) != null) {
                line = line.trim();
                if (line.startsWith("inet ")) {
                    String[] parts = line.split("\\s+");
                    if (parts.length > 1) {
                        String ipWithCidr = parts[1];
                        String ip = ipWithCidr.split("/")[0];

                        // 사설 IP 대역(192.168.x.x, 10.x.x.x, 172.16-31.x.x) 중 처음 나온 주소 선택
                        if (ip.startsWith("192.168.") || ip.startsWith("10.") || ip.matches("^172\\.(1[6-9]|2[0-9]|3[0-1])\\..*")) {
                            bestIp = ip;
                            break; // 매칭되면 즉시 루프 중단
                        }
                    }
                }
            }

            process.waitFor();

            if (bestIp != null) {
                JSObject result = new JSObject();
                result.put("ip", bestIp);
                call.resolve(result);
            } else {
                call.reject("루트 권한으로도 사설 IP를 찾을 수 없습니다.");
            }
        } catch (Exception e) {
            call.reject("슈퍼유저(root) IP 확인 중 오류 발생: " + e.getMessage());
        } finally {
            // destroy() ends the shell if it still runs and closes its streams.
            if (process != null) process.destroy();
        }
    }

    // 3. 고정 IP 설정 적용 (Root 권한 사용)
    @PluginMethod
    public void setEthernetIp(PluginCall call) {
        String ip = call.getString("ip");
        // Defaults apply only when the key is absent.
        String subnet = call.getString("subnet", "255.255.255.0");
        String gateway = call.getString("gateway");
        String dns1 = call.getString("dns1", "8.8.8.8");
        String dns2 = call.getString("dns2", "8.8.4.4");

        if (ip == null || gateway == null) {
            call.reject("IP와 Gateway는 필수 입력 항목입니다.");
            return;
        }

        if (!isAddress(ip) || !isAddress(subnet) || !isAddress(gateway) || !isAddress(dns1) || !isAddress(dns2)) {
            call.reject("잘못된 주소 형식입니다.");
            return;
        }

        Process process = null;
        try {
            process = getSuProcess();
            DataOutputStream os = new DataOutputStream(process.getOutputStream());

            // ifconfig: 인터페이스의 IP 직접 설정
            os.writeBytes("ifconfig eth0 " + ip + " netmask " + subnet + " || exit $?\n");
            // ip route: 기존 기본 게이트웨이 삭제 후 새 게이트웨이 라우팅 추가
            os.writeBytes("ip route del default dev eth0\n");
            os.writeBytes("ip route add default via " + gateway + " dev eth0 || exit $?\n");
            // ndc: DNS 설정 (Android Network Daemon Control 사용)
            os.writeBytes("ndc resolver setnetdns eth0 \"\" " + dns1 + " " + dns2 + "\n");

            os.writeBytes("exit\n");
            os.flush();

            // "|| exit $?" ends the shell with the failed command's status, so a failed ifconfig or route
            // add reaches exitCode; a failed route del (no old default route) does not.
            int exitCode = process.waitFor();
            if (exitCode == 0) {
                JSObject result = new JSObject();
                result.put("success", true);
                result.put("message", "이더넷 IP 설정이 성공적으로 적용되었습니다.");
                call.resolve(result);
            } else {
                call.reject("명령어 실행 실패 (Root 권한이 거부되었거나 명령어가 유효하지 않습니다). Exit Code: " + exitCode);
            }
        } catch (Exception e) {
            call.reject("시스템 오류가 발생했습니다: " + e.getMessage());
        } finally {
            if (process != null) process.destroy();
        }
    }

    // 4. DHCP (자동) 설정 모드 전환 (Root 권한 사용)
    @PluginMethod
    public void setEthernetDhcp(PluginCall call) {
        Process process = null;
        try {
            process = getSuProcess();
            DataOutputStream os = new DataOutputStream(process.getOutputStream());

            // DHCP 전환을 위해 인터페이스를 강제로 껐다가 켭니다.
            os.writeBytes("ifconfig eth0 0.0.0.0 || exit $?\n");
            os.writeBytes("ifconfig eth0 down || exit $?\n");
            os.writeBytes("ifconfig eth0 up || exit $?\n");

            // 백그라운드에서 동적 IP 할당 클라이언트 가동
            os.writeBytes("dhcpcd eth0 &\n");
            os.writeBytes("dhcptool eth0 &\n");

            os.writeBytes("exit\n");
            os.flush();

            int exitCode = process.waitFor();
            if (exitCode == 0) {
                JSObject result = new JSObject();
                result.put("success", true);
                result.put("message", "이더넷 DHCP (자동 할당) 설정이 성공적으로 적용되었습니다.");
                call.resolve(result);
            } else {
                call.reject("명령어 실행 실패. Exit Code: " + exitCode);
            }
        } catch (Exception e) {
            call.reject("시스템 오류가 발생했습니다: " + e.getMessage());
        } finally {
            if (process != null) process.destroy();
        }
    }
}
