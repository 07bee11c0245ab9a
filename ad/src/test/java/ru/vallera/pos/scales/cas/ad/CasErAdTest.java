/*
 * Drives CasErAd through FakeScale, a SerialPort subclass that answers in memory, so weighing,
 * error and retry paths run without hardware. Only the port search test needs a port the system
 * lists, and it is skipped when there is none. Each test sets the body the scale will send, wraps
 * it with frame, and checks the WeightInfo or exception message the driver gives, often together
 * with how many weight requests it made.
 */
package ru.vallera.pos.scales.cas.ad;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertThrows;
import static org.junit.jupiter.api.Assertions.assertTrue;
import static org.junit.jupiter.api.Assumptions.assumeTrue;

import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.List;

import jssc.SerialPort;
import jssc.SerialPortList;

import org.junit.jupiter.api.Test;

import ru.vallera.pos.scales.WeightInfo;
import ru.vallera.pos.scales.exception.ScalesErrorException;
import ru.vallera.pos.scales.exception.ScalesException;

class CasErAdTest {

    /**
     * Answers ENQ with ACK and DC1 with the frame of its current reading, or nothing when silent.
     */
    static class FakeScale extends SerialPort {
        /**
         * Ten characters: status, sign, six weight characters and two unit characters, which match
         * Parser's positions once frame puts SOH and STX in front.
         */
        String reading = "S 01.250kg";
        /**
         * When true, writeByte leaves the pending reply as it is, so no new reply arrives.
         */
        boolean silent;
        /**
         * Counts DC1 (0x11) writes, including those made while silent.
         */
        int weightRequests;
        private boolean opened;
        /**
         * The reply waiting to be read; readIntArray hands it out once and then clears it.
         */
        private int[] pending;

        FakeScale() {
            super("fake");
        }

        @Override
        public boolean openPort() {
            // Assigns and returns true, so opening always succeeds and isOpened follows it until
            // closePort.
            return opened = true;
        }

        @Override
        public boolean setParams(int baudRate, int dataBits, int stopBits, int parity) {
            return true;
        }

        @Override
        public boolean isOpened() {
            return opened;
        }

        @Override
        public boolean closePort() {
            opened = false;
            return true;
        }

        @Override
        public boolean purgePort(int flags) {
            return true;
        }

        @Override
        public boolean writeByte(byte b) {
            if (b == 0x11) {
                weightRequests++;
            }
            if (!silent) {
                // ENQ (0x05) gets ACK (0x06); any other byte, DC1 included, gets a full frame of
                // the current reading, which replaces any reply still unread.
                pending = b == 0x05 ? new int[]{0x06} : frame(reading);
            }
            return true;
        }

        @Override
        public int getInputBufferBytesCount() {
            // The whole reply counts as available at once, or 0 when none is pending.
            return pending == null ? 0 : pending.length;
        }

        @Override
        public int[] readIntArray() {
            int[] result = pending;
            pending = null;
            return result;
        }
    }

    /**
     * Builds SOH STX, the body's ASCII bytes, a zero check byte, ETX and EOT; the body "S
     * 01.250kg" gives 2 + 10 + 3 = 15 values.
     */
    static int[] frame(String body) {
        List<Integer> bytes = new ArrayList<>(List.of(0x01, 0x02));
        for (byte b : body.getBytes(StandardCharsets.US_ASCII)) {
            bytes.add((int) b);
        }
        bytes.addAll(List.of(0x00, 0x03, 0x04));
        return bytes.stream().mapToInt(Integer::intValue).toArray();
    }

    private final FakeScale fake = new FakeScale();
    private final CasErAd scales = new CasErAd();

    /**
     * Gives the driver the fake port, then starts it; every weighing test begins from here.
     */
    private CasErAd started() {
        scales.setPortAdapter(fake);
        scales.start();
        return scales;
    }

    @Test
    void searchSkipsAbsentPortAndFindsTheScale() {
        String[] ports = SerialPortList.getPortNames();
        // The second candidate has to be a name the system lists, so without any listed port the
        // test is skipped rather than failed.
        assumeTrue(ports.length > 0, "no serial port listed on this machine");
        scales.setPortAdapter(fake);
        List<String> spinner = new ArrayList<>();

        // The absent name comes first, so success shows the search moved past it and reported each
        // candidate to the spinner in order.
        assertTrue(scales.search(spinner::add, List.of("/dev/absent", ports[0])));
        assertEquals(List.of("Поиск весов на /dev/absent", "Поиск весов на " + ports[0]), spinner);
        assertEquals(ports[0], scales.getPort());
        // After the search the fake port is closed again.
        assertFalse(fake.isOpened());
    }

    @Test
    void weighingGivesGramsAndStability() {
        // Status S with "01.250" kg gives 1250 g, stable; status U with "00.800" gives 800 g, not
        // stable.
        assertEquals(new WeightInfo(1250, true), started().getWeight());
        fake.reading = "U 00.800kg";
        assertEquals(new WeightInfo(800, false), scales.getWeight());
    }

    @Test
    void overloadAndNegativeWeightFailAtOnce() {
        fake.reading = "F 20.000kg";
        // Overload ('F') and a '-' sign each fail with ScalesErrorException after one request
        // apiece, two in all, so neither is retried.
        assertEquals("Нагрузка на весах превышает допустимую", assertThrows(ScalesErrorException.class, started()::getWeight).getMessage());
        fake.reading = "S-00.100kg";
        assertEquals("На весах отрицательный вес", assertThrows(ScalesErrorException.class, scales::getWeight).getMessage());
        assertEquals(2, fake.weightRequests);
    }

    @Test
    void otherUnitIsRetriedThenFails() {
        fake.reading = "S 01.250lb";
        // A unit other than kg is not accepted: the driver asks twice, then reports no connection.
        assertEquals("Нет связи с устройством", assertThrows(ScalesException.class, started()::getWeight).getMessage());
        assertEquals(2, fake.weightRequests);
    }

    @Test
    void shortReplyAfterAGoodOneIsNotTakenAsTheWeight() {
        assertEquals(new WeightInfo(1250, true), started().getWeight());
        // The body is one character short, so the frame has 14 values and every field after the
        // sign shifts; the earlier good 1250 g must not come back instead.
        fake.reading = "S 0.800kg";
        assertEquals("Нет связи с устройством", assertThrows(ScalesException.class, scales::getWeight).getMessage());
    }

    @Test
    void silentScaleEndsInNoConnection() {
        // With no reply at all, weighing ends in the no-connection message.
        fake.silent = true;
        assertEquals("Нет связи с устройством", assertThrows(ScalesException.class, started()::getWeight).getMessage());
    }

    @Test
    void parserReadsTheFrameFields() {
        // In "S-00.100kg" the sign '-' sits at index 3 and the weight at 4 to 9, giving "00.100",
        // negative and stable.
        WeightData data = Parser.parse(frame("S-00.100kg"));
        assertEquals("00.100", data.getWeight());
        assertEquals("kg", data.getUnit());
        assertTrue(data.isStable());
        assertTrue(data.isNegativeWeight());
        assertFalse(data.isOverload());
    }
}
