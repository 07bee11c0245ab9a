/*
 * Emulates a scale whose readings come from a properties file in the scales module directory. The
 * file holds the weight, the tare, a zero flag and an error message, and start() loads it once.
 * setZero and setTare change those values in memory and then write the whole file back. getWeight
 * works out the zero and tare flags from the stored numbers, or throws when an error message is
 * present. The stateful calls need start() to have run first, because config is null until then.
 */
package ru.vallera.pos.scales.emulator;

import java.nio.file.Path;
import java.util.List;
import java.util.function.Consumer;

import org.apache.commons.lang3.StringUtils;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

import ru.vallera.pos.CashException;
import ru.vallera.pos.scales.ScalesParameters;
import ru.vallera.pos.scales.ScalesPlugin;
import ru.vallera.pos.scales.WeightInfo;
import ru.vallera.pos.scales.exception.ScalesException;
import ru.dreamkas.semver.Version;
import ru.dreamkas.start.configuration.SafeConfiguration;
import ru.dreamkas.start.services.mission_control.Constants;

public class ScalesEmulator implements ScalesPlugin {

    private static final Logger LOG = LoggerFactory.getLogger(ScalesEmulator.class);

    private static final String SCALES_EMULATOR_FILE = "scales.emulator.properties";
    private static final Path SCALES_FILE = Constants.PATH_MODULES.resolve(Constants.SCALES).resolve(SCALES_EMULATOR_FILE);

    /**
     * Holds the loaded properties. Each change made here is followed by a writeProperties call, so
     * the file stays in step with memory.
     */
    private SafeConfiguration config;

    private static final String WEIGHT = "weight";
    private static final String TARE = "tare";
    private static final String ZERO = "zero";
    private static final String ERROR_MESSAGE = "errorMessage";

    @Override
    public void start() throws CashException {
        config = SafeConfiguration.loadProperties(SCALES_FILE);
        LOG.debug("{} has started", getClass().getSimpleName());
    }

    @Override
    public boolean isInteractive() {
        return true;
    }

    @Override
    public ScalesParameters getParameters() {
        // Every parameter is a constant and none is read from the file. The name reuses
        // getReadableName so both report the same text.
        ScalesParameters result = new ScalesParameters().setScalesId(123456).setScalesName(getReadableName())
                .setMaxWeight("0/15 kg").setMinWeight("0.04 kg").setDiscreteness("2/5 g").setMaxTareWeight("0 kg")
                .setAlignmentCode("458110").setVersion("U 38.16").setVersionCrc("17F379").setFixWeight(false)
                .setHasMetrologicData(true);
        LOG.debug("getParameters() : {}", result);
        return result;
    }

    @Override
    public boolean search(Consumer<String> spinnerConsumer, List<String> availablePorts) {
        //не имеет значения
        return true;
    }

    @Override
    public String getProvider() {
        return "emulator";
    }

    @Override
    public String getPort() {
        // The emulator has no serial port, so it returns null.
        return null;
    }

    @Override
    public void setZero() {
        LOG.debug("call setZero()");
        // Clears the weight and tare and marks the scale as zeroed, then persists the new state.
        config.setString(WEIGHT, String.valueOf(0));
        config.setString(TARE, String.valueOf(0));
        config.setBoolean(ZERO, true);

        SafeConfiguration.writeProperties(SCALES_FILE, config);
    }

    @Override
    public void setTare(int tareWeight) {
        LOG.debug("call setTare({})", tareWeight);
        // The tareWeight argument is ignored, and the tare is taken from the stored weight. For
        // example, a weight of 250 becomes weight 0 with tare 250 and zero false. A weight of 0
        // changes nothing and writes nothing.
        long weight = config.getLongSafe(WEIGHT, 0);
        // A negative weight resets the state and writes it to the file before throwing, so the
        // reset is kept even though the call fails.
        if (weight < 0) {
            config.setString(WEIGHT, String.valueOf(0));
            config.setBoolean(ZERO, true);
            config.setString(TARE, String.valueOf(0));
            SafeConfiguration.writeProperties(SCALES_FILE, config);
            throw new ScalesException("Невозможно установить тару");
        } else if (weight > 0) {
            config.setString(WEIGHT, String.valueOf(0));
            config.setBoolean(ZERO, false);
            config.setString(TARE, String.valueOf(weight));
            SafeConfiguration.writeProperties(SCALES_FILE, config);
        }
    }

    @Override
    public WeightInfo getWeight() {
        int weight = config.getIntSafe(WEIGHT, 0);
        int tareWeight = config.getIntSafe(TARE, 0);
        // The tare flag is true whenever any positive tare is stored.
        boolean tare = tareWeight > 0;
        boolean zero = config.getBooleanSafe(ZERO, true);

        // With tare 250, a weight of -250 is the empty platform after taring, reported as tare and
        // zero. A weight of -100 gives tare true and zero false. With no tare, a negative weight
        // only clears zero.
        if (weight < 0) {
            if (tareWeight == 0) {
                zero = false;
            } else {
                if (-tareWeight == weight) {
                    tare = true;
                    zero = true;
                } else {
                    tare = true;
                    zero = false;
                }
            }
        } else {
            // A positive weight always clears zero. A weight of 0 keeps the stored flag, which
            // defaults to true.
            if (weight > 0) {
                zero = false;
            }
        }

        // The flags are computed before this check, but any non-empty errorMessage turns the read
        // into a ScalesException carrying that text.
        String errorMessage = config.getString(ERROR_MESSAGE);
        if (StringUtils.isEmpty(errorMessage)) {
            WeightInfo weightInfo = new WeightInfo(weight, true, zero, tare, 0);
            LOG.debug("getWeight(): {}", weightInfo);
            return weightInfo;
        }
        LOG.debug("getWeight() throwing the ScalesException: «{}»", errorMessage);
        throw new ScalesException(errorMessage);
    }

    @Override
    public String getReadableName() {
        return "Эмулятор";
    }

    @Override
    public Version getVersion() {
        return Version.of(10, 10, 10);
    }

}
