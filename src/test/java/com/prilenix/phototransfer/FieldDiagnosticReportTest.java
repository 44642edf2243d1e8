/*
 * Unit tests for FieldDiagnosticReport.sanitizeLogs. The first builds identity lines with
 * DeviceIdentityLogFormatter and adds mixed log lines, joined with CRLF, then expects only the
 * harmless lines back, joined with plain newlines, with a URL's query replaced by a marker. The
 * second checks the cap on kept lines.
 */
package com.prilenix.phototransfer;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;

import org.junit.Test;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

public class FieldDiagnosticReportTest {
    @Test
    public void sanitizeDropsIdentityAndSecretLinesAndStripsQueries() {
        List<String> lines = new ArrayList<>(DeviceIdentityLogFormatter.formatIdentityLines(
                28, true, "867530900000001", "c0ffee-id", null));
        // The blank line and the token, password, pairing-code and Authorization lines must all be
        // dropped, and the URL line must keep everything but its query.
        lines.addAll(Arrays.asList(
                "10:00:01 已启动传输服务",
                "10:00:02 Token=246810",
                "10:00:03 FTP密码 246810",
                "",
                "10:00:04 配对码：246810",
                "10:00:05 Authorization: Bearer abc",
                "10:00:06 下载 https://updates.example/app.apk?sig=secret&x=1 完成"));
        // Joining with \r\n checks that the sanitizer splits on CRLF and that its output joins
        // with \n alone.
        String sanitized = FieldDiagnosticReport.sanitizeLogs(String.join("\r\n", lines));

        assertEquals("10:00:01 已启动传输服务\n"
                + "10:00:06 下载 https://updates.example/app.apk?[已移除查询参数] 完成", sanitized);
        assertFalse(sanitized.contains("867530900000001"));
        assertEquals("无日志", FieldDiagnosticReport.sanitizeLogs(" \n "));
    }

    @Test
    public void sanitizeKeepsTheLast250KeptLines() {
        StringBuilder logs = new StringBuilder();
        for (int i = 1; i <= 300; i++) {
            logs.append("line ").append(i).append('\n').append("token ").append(i).append('\n');
        }
        String[] kept = FieldDiagnosticReport.sanitizeLogs(logs.toString()).split("\n");
        assertEquals(250, kept.length);
        assertEquals("line 51", kept[0]);
        assertEquals("line 300", kept[249]);
    }
}
