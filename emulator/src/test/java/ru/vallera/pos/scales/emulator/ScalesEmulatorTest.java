/*
 * Drives ScalesEmulator through the properties file it reads and writes. Each case rewrites or
 * deletes the file, starts a new emulator, then checks the readings of getWeight and the values
 * setTare and setZero save back. Because every case uses the same path, the cases depend on
 * running one at a time.
 */
package ru.vallera.pos.scales.emulator;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertThrows;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.io.Reader;
import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.Paths;
import java.util.Properties;

import org.junit.jupiter.api.Test;

import ru.vallera.pos.scales.WeightInfo;
import ru.vallera.pos.scales.exception.ScalesException;

class ScalesEmulatorTest {

    /**
     * The path is relative, so the file lands under whatever working directory the tests run from.
     */
    private static final Path FILE = Paths.get("modules", "scales", "scales.emulator.properties");

    private static ScalesEmulator start(String properties) throws Exception {
        Files.createDirectories(FILE.getParent());
        // Deleting first keeps an earlier case's values out; with null properties the emulator
        // starts with no file at all.
        Files.deleteIfExists(FILE);
        if (properties != null) {
            Files.writeString(FILE, properties);
        }
        ScalesEmulator emulator = new ScalesEmulator();
        emulator.start();
        return emulator;
    }

    private static Properties saved() throws Exception {
        Properties result = new Properties();
        try (Reader reader = Files.newBufferedReader(FILE)) {
            result.load(reader);
        }
        return result;
    }

    @Test
    void absentFileReadsAsEmptyScales() throws Exception {
        // With no file every value takes its default: weight 0 reads as zero, with no tare and
        // status 0.
        assertEquals(new WeightInfo(0, true, true, false, 0), start(null).getWeight());
    }

    @Test
    void weighingFollowsWeightTareAndError() throws Exception {
        assertEquals(new WeightInfo(1250, true, false, false, 0), start("weight=1250").getWeight());
        // zero=true in the file does not hold against a nonzero weight: the -150 reading still
        // reports zero as false.
        assertEquals(new WeightInfo(-150, true, false, false, 0), start("weight=-150\nzero=true").getWeight());
        // Weight -200 against tare 200 reads as zero with the tare flag set, while -150 against
        // the same tare is not zero and 0 against it is.
        assertEquals(new WeightInfo(-200, true, true, true, 0), start("weight=-200\ntare=200").getWeight());
        assertEquals(new WeightInfo(-150, true, false, true, 0), start("weight=-150\ntare=200").getWeight());
        assertEquals(new WeightInfo(0, true, true, true, 0), start("weight=0\ntare=200").getWeight());
        // A non-empty errorMessage makes getWeight throw a ScalesException carrying exactly that
        // text.
        ScalesException error = assertThrows(ScalesException.class, start("weight=1250\nerrorMessage=Перегрузка")::getWeight);
        assertEquals("Перегрузка", error.getMessage());
    }

    @Test
    void tareMovesWeightIntoTareAndRefusesNegativeWeight() throws Exception {
        ScalesEmulator emulator = start("weight=700");
        // The argument is 0, yet the 700 g on the pan moves into the saved tare; the reading then
        // drops to 0 with the tare flag set but zero false.
        emulator.setTare(0);
        assertEquals("700", saved().getProperty("tare"));
        assertEquals(new WeightInfo(0, true, false, true, 0), emulator.getWeight());

        // Taring a negative weight is refused with this message, and the saved file afterwards
        // holds weight 0, tare 0 and zero true.
        ScalesException error = assertThrows(ScalesException.class, () -> start("weight=-5\ntare=100").setTare(0));
        assertEquals("Невозможно установить тару", error.getMessage());
        assertEquals("0", saved().getProperty("weight"));
        assertEquals("0", saved().getProperty("tare"));
        assertEquals("true", saved().getProperty("zero"));
    }

    @Test
    void zeroClearsWeightAndTare() throws Exception {
        ScalesEmulator emulator = start("weight=300\ntare=100\nzero=false");
        // setZero clears weight and tare in the saved file as well as in the reading.
        emulator.setZero();
        assertEquals(new WeightInfo(0, true, true, false, 0), emulator.getWeight());
        assertEquals("0", saved().getProperty("weight"));
        assertEquals("0", saved().getProperty("tare"));
    }

    @Test
    void parametersNameTheEmulator() throws Exception {
        // The report's toString is expected to carry the emulator's readable name.
        assertTrue(start(null).getParameters().toString().contains("scalesName=Эмулятор"));
    }
}
