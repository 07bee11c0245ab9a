/*
 * Runs BankIngenicoArcusImpl and BankNewPos6210Impl against the terminal tool copied from
 * stubs/banks into a fresh banks directory before every case, with the remembered port set to
 * /dev/ttyUSB7 and cleared afterwards. The cases pin down start's file work, the results and slips
 * of sale, refund, reversal and daily close, the service menus, the padding of a bare result code,
 * the retries on code 999 and the rewrite of the port line.
 */
package ru.vallera.pos.bank.ingenico;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertThrows;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.io.File;
import java.nio.charset.Charset;
import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.Paths;
import java.nio.file.attribute.PosixFilePermission;
import java.util.List;
import java.util.Set;
import java.util.stream.Collectors;

import org.apache.commons.io.FileUtils;
import org.junit.jupiter.api.AfterEach;
import org.junit.jupiter.api.BeforeEach;
import org.junit.jupiter.api.Test;

import ru.vallera.pos.bank.datastruct.AuthorizationData;
import ru.vallera.pos.bank.datastruct.BankOperation;
import ru.vallera.pos.bank.datastruct.RefundData;
import ru.vallera.pos.bank.datastruct.ReversalData;
import ru.vallera.pos.bank.datastruct.SaleData;
import ru.vallera.pos.bank.exception.BankOpenPortException;

/**
 * Runs both plug-ins on the stand-in terminal tool of stubs/banks, copied into the working
 * directory.
 */
class BankIngenicoArcusImplTest {

    /**
     * Working-directory paths where each plug-in's tool and ini files land after the copy.
     */
    private static final Path INGENICO = Paths.get("banks", "ingenico");
    private static final Path NEW_POS = Paths.get("banks", "Arcus_NewPos6210", "linux_arm");

    @BeforeEach
    void copyStandIn() throws Exception {
        // Deleting first means files changed by one case, such as a removed cashreg tool, never
        // reach the next.
        FileUtils.deleteDirectory(new File("banks"));
        // The basedir system property must point at the module, since the tool is taken from
        // ../stubs/banks beside it; when it is unset, Paths.get throws.
        FileUtils.copyDirectory(Paths.get(System.getProperty("basedir"), "..", "stubs", "banks").toFile(), new File("banks"));
        // start takes the port from this property through BankSettings, so the ini files are
        // expected to name it.
        System.setProperty("bank.lastUsedPort", "/dev/ttyUSB7");
    }

    @AfterEach
    void forgetPort() {
        System.clearProperty("bank.lastUsedPort");
    }

    private static BankIngenicoArcusImpl started(BankIngenicoArcusImpl bank) {
        bank.start();
        return bank;
    }

    private static String read(Path file) throws Exception {
        // The ini and slip files are read as cp1251 so their Cyrillic text compares equal to the
        // expected strings.
        return Files.readString(file, Charset.forName("cp1251"));
    }

    @Test
    void startMergesOpsWritesThePortAndPingsTheTerminal() throws Exception {
        started(new BankIngenicoArcusImpl());
        // start is expected to fold ops_new.ini into ops.ini and then remove it.
        assertTrue(read(INGENICO.resolve("ops.ini")).contains("101=Проверка связи"));
        assertFalse(Files.exists(INGENICO.resolve("ops_new.ini")));
        // The newlines on both sides make the check match a whole PORT line, not a longer key
        // ending in PORT.
        assertTrue(read(INGENICO.resolve("cashreg.ini")).contains("\nPORT=/dev/ttyUSB7\n"));

        started(new BankNewPos6210Impl());
        // NewPos keeps its ini file in its own directory and names the key COM_PORT.
        assertTrue(read(NEW_POS.resolve("cashreg.ini")).contains("\nCOM_PORT=/dev/ttyUSB7\n"));

        // With the cashreg tool gone, start cannot reach the terminal and throws
        // BankOpenPortException.
        Files.delete(INGENICO.resolve("cashreg"));
        assertThrows(BankOpenPortException.class, () -> started(new BankIngenicoArcusImpl()));
    }

    @Test
    void saleIsApprovedWithTwoSlips() {
        // 12550 minor units appear on the first slip as 125.50.
        AuthorizationData sale = started(new BankIngenicoArcusImpl()).sale(new SaleData(12550L, null, null));
        assertTrue(sale.isStatus());
        // The first sale after a fresh copy gets RRN 000000000001 from the tool.
        assertEquals("000000000001", sale.getRefNumber());
        assertTrue(sale.getAuthCode().matches("\\d{6}"));
        assertEquals(2, sale.getSlips().size());
        assertTrue(sale.getSlips().get(0).contains("Сумма: 125.50"));
    }

    @Test
    void refundOfTheSaleIsApprovedAndOfAnUnknownRrnDeclined() {
        BankIngenicoArcusImpl bank = started(new BankIngenicoArcusImpl());
        String rrn = bank.sale(new SaleData(1000L, null, null)).getRefNumber();
        AuthorizationData refund = bank.refund(new RefundData(400L, null, rrn));
        assertTrue(refund.isStatus());
        // An approved refund reports operation code 3.
        assertEquals(3, refund.getOperationCode());

        // An RRN the tool does not know is declined with its message and still gives one slip.
        AuthorizationData unknown = bank.refund(new RefundData(400L, null, "999"));
        assertFalse(unknown.isStatus());
        assertEquals("Операция не найдена", unknown.getMessage());
        assertEquals(1, unknown.getSlips().size());
    }

    @Test
    void reversalRightAfterItsSaleIsCodeTwoOtherwiseFour() {
        BankIngenicoArcusImpl bank = started(new BankIngenicoArcusImpl());
        String first = bank.sale(new SaleData(1000L, null, null)).getRefNumber();
        String second = bank.sale(new SaleData(2000L, null, null)).getRefNumber();
        // Neither reversal directly follows its own sale, so both get code 4, while the third
        // sale, reversed straight away, gets code 2.
        assertEquals(4, bank.reversal(new ReversalData(1000L, null, first)).getOperationCode());
        assertEquals(4, bank.reversal(new ReversalData(2000L, null, second)).getOperationCode());

        String third = bank.sale(new SaleData(3000L, null, null)).getRefNumber();
        AuthorizationData reversal = bank.reversal(new ReversalData(3000L, null, third));
        assertTrue(reversal.isStatus());
        assertEquals(2, reversal.getOperationCode());

        BankNewPos6210Impl newPos = (BankNewPos6210Impl) started(new BankNewPos6210Impl());
        String rrn = newPos.sale(new SaleData(1000L, null, null)).getRefNumber();
        // NewPos gives code 4 even for a reversal right after its sale.
        assertEquals(4, newPos.reversal(new ReversalData(1000L, null, rrn)).getOperationCode());
    }

    @Test
    void dailyCloseGivesTheTotalsAndForgetsTheLastSale() {
        BankIngenicoArcusImpl bank = started(new BankIngenicoArcusImpl());
        String rrn = bank.sale(new SaleData(1000L, null, null)).getRefNumber();
        // The close reports one sale of 10.00 and forgets the last sale, so the reversal that
        // follows gets code 4 and the next close counts it under returns and reversals.
        List<List<String>> slips = bank.dailyLog();
        assertEquals(1, slips.size());
        assertTrue(slips.get(0).contains("Продажи: 1 на 10.00"));
        assertEquals(4, bank.reversal(new ReversalData(1000L, null, rrn)).getOperationCode());
        assertTrue(bank.dailyLog().get(0).contains("Возвраты и отмены: 1 на 10.00"));
    }

    @Test
    void serviceMenusOnIngenicoOnly() {
        List<? extends BankOperation> menus = started(new BankIngenicoArcusImpl()).getAvailableServiceOperations();
        // Only the Ingenico plug-in offers the two menus, and running the first gives a slip whose
        // first line is the menu's name.
        assertEquals(List.of("Меню кассира", "Меню администратора"), menus.stream().map(BankOperation::name).collect(Collectors.toList()));
        assertEquals("Меню кассира", menus.get(0).action().get().get(0).get(0));
        assertTrue(started(new BankNewPos6210Impl()).getAvailableServiceOperations().isEmpty());
    }

    @Test
    void loneResultCodeIsPaddedToSixLines() throws Exception {
        BankIngenicoArcusImpl bank = started(new BankIngenicoArcusImpl());
        for (String[] codeAndText : new String[][]{{"025", "Операция не найдена"}, {"000", "Успешно"}, {"777", "Код ошибки 777"}}) {
            Files.writeString(INGENICO.resolve("rc.out"), codeAndText[0]);
            // A one-line rc.out is read back as six lines: the code, four empty lines and the text
            // for that code. For example, 025 gives "Операция не найдена", and the unlisted 777
            // gives "Код ошибки 777".
            assertEquals(List.of(codeAndText[0], "", "", "", "", codeAndText[1]), bank.readResponseFile());
        }
    }

    @Test
    void code999IsRetriedUpToTheTryCount() throws Exception {
        BankIngenicoArcusImpl bank = started(new BankIngenicoArcusImpl());
        Path tool = INGENICO.resolve("busy-once").toAbsolutePath();
        // The script writes 999 on its first run, leaving a tried file behind, and 000 on every
        // run after that.
        Files.writeString(tool, "#!/bin/sh\nif [ -f tried ]; then echo 000 > rc.out; else touch tried; echo 999 > rc.out; fi\n");
        // The script must be executable by its owner for the plug-in to run it.
        Files.setPosixFilePermissions(tool, Set.of(PosixFilePermission.OWNER_READ,
                PosixFilePermission.OWNER_EXECUTE));
        bank.setExecutableFile(tool);
        // With the default try count, the first 999 comes straight back without a retry.
        assertEquals("999", bank.runExecutableAndGetResponseData(List.of("/o101"), 5000).getResponseCode());
        // Removing tried resets the script, so with two tries the second run sees 000.
        Files.delete(INGENICO.resolve("tried"));
        bank.setTryCount(2);
        assertEquals("000", bank.runExecutableAndGetResponseData(List.of("/o101"), 5000).getResponseCode());
    }

    @Test
    void portRewriteKeepsTheKeyAndOtherLines() throws Exception {
        Path ini = INGENICO.resolve("cashreg.ini");
        Files.writeString(ini, "port = COM1\nTIMEOUT=5000\n");
        new BankIngenicoArcusImpl().setPortProperty(ini, "/dev/ttyS3");
        // The key keeps its case, the spaces around = are dropped and the other lines stay as they
        // were: "port = COM1" becomes "port=/dev/ttyS3".
        assertEquals("port=/dev/ttyS3\nTIMEOUT=5000\n", Files.readString(ini));
    }
}
