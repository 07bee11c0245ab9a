/*
 * Reads weight from a CAS ER/AD scale over a jssc serial port set to 9600 baud, 8 data bits, 1
 * stop bit, no parity. Each reading sends ENQ, waits up to 200 ms for ACK, sends DC1, then reads
 * until EOT within 1 s. It expects a 15-byte frame, parses it into WeightData and converts the
 * weight string to grams. getWeight reopens the port when it is closed and closes it after every
 * attempt. search probes candidate ports by opening each one and taking a reading, and
 * setPortAdapter injects a prebuilt SerialPort for testing.
 */
package ru.vallera.pos.scales.cas.ad;

import ch.qos.logback.core.spi.ScanException;

import java.nio.IntBuffer;
import java.time.Duration;
import java.util.List;
import java.util.function.Consumer;

import jssc.SerialPort;
import jssc.SerialPortException;
import jssc.SerialPortList;

import org.apache.commons.lang3.ArrayUtils;
import org.apache.commons.lang3.RegExUtils;
import org.apache.commons.lang3.StringUtils;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

import ru.vallera.pos.CashException;
import ru.vallera.pos.scales.ScalesPlugin;
import ru.vallera.pos.scales.WeightInfo;
import ru.vallera.pos.scales.exception.ScalesConnectionException;
import ru.vallera.pos.scales.exception.ScalesErrorException;
import ru.vallera.pos.scales.exception.ScalesException;
import ru.vallera.utils.BytesUtils;
import ru.dreamkas.utils.concurrent.ThreadUtils;
import ru.dreamkas.utils.time.Timer;

public class CasErAd implements ScalesPlugin {

    private static final Logger LOG = LoggerFactory.getLogger(CasErAd.class);
    /**
     * ACK_TIMEOUT limits the wait for ACK after ENQ; WEIGHT_TIMEOUT limits the wait for the weight
     * frame ending in EOT.
     */
    private static final Duration ACK_TIMEOUT = Duration.ofMillis(200);
    private static final Duration WEIGHT_TIMEOUT = Duration.ofSeconds(1);
    private static final String WRITE = " --> ";
    private static final String READ = " <-- ";
    private static final byte ENQ = 0x05;
    private static final byte ACK = 0x06;
    private static final byte DC1 = 0x11;
    /**
     * A NAK anywhere in the bytes received so far makes read fail at once.
     */
    private static final byte NAK = 0x15;
    private static final byte EOT = 0x04;

    private SerialPort serialPort;
    private String port;
    /**
     * Set only by setPortAdapter; when true, innerOpenPort reopens the injected serialPort instead
     * of constructing a new SerialPort.
     */
    private boolean testMode;
    /**
     * Shared attempt limit for openPort and getWeight; zero or a negative value means no attempt
     * is made and the method throws straight away.
     */
    private int errorTryCount = 2;
    /**
     * Logged in getWeightData's finally block, so when a read or parse fails the log shows the
     * previous frame.
     */
    private WeightData lastWeightData = new WeightData();

    @Override
    public void start() throws CashException {
        try {
            LOG.info("Try start()");
            openPort();
            LOG.info("Provider has started");
        } catch (Exception e) {
            LOG.error("Error on open port for cas scales: {}", e.getMessage());
            // Any failure, including the ScalesConnectionException that openPort throws after its
            // retries, reaches the caller as CashException.
            throw new CashException(e);
        }
    }

    @Override
    public void stop() {
        LOG.info("Try to stop()");
        closePort();
        LOG.info("Provider has stopped");
    }

    @Override
    public boolean search(Consumer<String> spinnerConsumer, List<String> availablePorts) {
        // The system port list is taken once; requested ports not in it are skipped with a
        // warning. The finally block closes every probed port, even the one found, and the port
        // field keeps the last port tried.
        String[] portNames = SerialPortList.getPortNames();
        for (String port : availablePorts) {
            try {
                spinnerConsumer.accept(String.format("Поиск весов на %s", port));
                setPort(port);
                if (ArrayUtils.contains(portNames, port)) {
                    innerOpenPort();
                    getWeight();

                    LOG.info("CAS ER/AD scales found on port {}", port);
                    return true;
                } else {
                    LOG.warn("Port {} not found", port);
                }
            } catch (Exception e) {
                LOG.warn("CAS ER/AD on port {} not found: {}", port, e.getMessage());
            } finally {
                closePort();
            }
        }
        return false;
    }

    /**
     * Retries innerOpenPort up to errorTryCount times with a 1 s pause after each
     * SerialPortException; with the default of 2, that is about 2 s before it gives up.
     */
    private void openPort() {
        int tryCount = 0;
        while (tryCount < errorTryCount) {
            try {
                innerOpenPort();
                return;
            } catch (SerialPortException e) {
                tryCount++;
                ThreadUtils.sleep(Duration.ofSeconds(1));
                LOG.error("Can't open port {}. tryCount = {}. Error = {}", port, tryCount, e.getMessage());
            }
        }
        throw new ScalesConnectionException("Весы не найдены");
    }

    private void innerOpenPort() throws SerialPortException {
        LOG.info("Try to open port {}", port);
        // In test mode this closes the injected adapter, and the lines below open the same object
        // again.
        if (serialPort != null && serialPort.isOpened()) {
            closePort();
        }
        if (!testMode) {
            serialPort = new SerialPort(port);
        }
        // Only in test mode without an adapter is serialPort still null here, and then nothing is
        // opened.
        if (serialPort != null) {
            serialPort.openPort();
            serialPort.setParams(SerialPort.BAUDRATE_9600, SerialPort.DATABITS_8, SerialPort.STOPBITS_1, SerialPort.PARITY_NONE);
        }
        LOG.info("Port {} has opened", port);
    }

    private void closePort() {
        try {
            LOG.info("Try to close port {}", port);
            if (serialPort != null && serialPort.isOpened()) {
                serialPort.closePort();
                LOG.info("Port {} has closed", port);
            } else {
                LOG.warn("Port {} not opened or already closed", port);
            }
        } catch (SerialPortException e) {
            LOG.error("{}: {}", e.getMethodName(), e.getMessage());
        }
    }

    @Override
    public WeightInfo getWeight() throws ScalesException {
        int tryCount = 0;

        LOG.info("=============getWeight================");
        // Overload and negative weight come as ScalesErrorException and are rethrown without
        // retry. Other failures are counted, and from the second one on the port is closed, the
        // code sleeps 1 s and reopens it. With the default count of 2, the loop then ends with
        // ScalesException.
        while (tryCount < errorTryCount) {
            try {
                if (!serialPort.isOpened()) {
                    innerOpenPort();
                }
                WeightData weightData = getWeightData();
                return new WeightInfo(getWeightInGrammes(weightData.getWeight()), weightData.isStable());
            } catch (ScalesErrorException e) {
                throw e;
            } catch (Exception e) {
                tryCount++;
                LOG.error("Can't get weight. tryCount = {}. Error = {}", tryCount, e.getMessage());
                if (tryCount > 1) {
                    closePort();
                    ThreadUtils.sleep(Duration.ofSeconds(1));
                    openPort();
                }
            } finally {
                // This runs after success as well, so every call starts with a closed port and
                // reopens it above.
                closePort();

                LOG.info("======================================");
            }
        }
        throw new ScalesException("Нет связи с устройством");
    }

    private WeightData getWeightData() throws SerialPortException, ScanException {
        try {
            write(ENQ);
            // A missing or wrong ACK is only logged and followed by a 100 ms pause; the exchange
            // still goes on to DC1.
            int[] rawData = read(ACK, ACK_TIMEOUT);
            if (rawData.length == 0) {
                LOG.warn("Empty ACK response");
                ThreadUtils.sleep(100);
            }
            if (rawData[rawData.length - 1] != ACK) {
                LOG.warn("Wrong ACK response");
                ThreadUtils.sleep(100);
            }
            write(DC1);
            // An empty or wrongly sized weight reply throws ScanException, which getWeight retries.
            rawData = read(EOT, WEIGHT_TIMEOUT);
            // read returns its whole accumulated array, so the 15 bytes include the EOT and
            // anything received after it.
            if (rawData.length == 0) {
                LOG.warn("Empty EOT response");
                throw new ScanException("Empty weight response");
            }
            if (rawData.length != 15) {
                LOG.warn("Wrong length {} of EOT response", rawData.length);
                throw new ScanException("Wrong length of weight response");
            }
            // ScalesErrorException marks a scale condition that getWeight does not retry, while
            // ScanException triggers a retry.
            lastWeightData = Parser.parse(rawData);
            if (lastWeightData.isOverload()) {
                throw new ScalesErrorException("Нагрузка на весах превышает допустимую");
            }
            if (lastWeightData.isNegativeWeight()) {
                throw new ScalesErrorException("На весах отрицательный вес");
            }
            if (!StringUtils.endsWith(lastWeightData.getUnit(), "g")) {
                throw new ScanException("Wrong unit of weight");
            }
            return lastWeightData;
        } finally {
            LOG.info("Parsed data: {}", lastWeightData);
        }
    }

    private void write(byte b) throws SerialPortException {
        // Purging both directions first stops stale bytes from an earlier exchange from being
        // taken as the reply.
        clearInputOutput();
        LOG.debug("{} {} {}", port, WRITE, BytesUtils.toUnsignedByte(b));
        serialPort.writeByte(b);
    }

    /**
     * Polls every 5 ms and grows the buffer by copying on each chunk. It stops at the last
     * occurrence of lastByte and returns the full backing array. The timeout is checked only at
     * the top of the loop, so one last chunk can arrive after the deadline.
     */
    private int[] read(byte lastByte, Duration timeout) throws ScalesException, SerialPortException {
        IntBuffer buffer = IntBuffer.allocate(0);
        boolean proceed = true;
        Timer timer = Timer.of(timeout);
        while (proceed) {
            if (timer.isExpired()) {
                throw new ScalesException(String.format("Device is not available because %d ms. has expired", timeout.toMillis()));
            }
            ThreadUtils.sleep(5);
            if (serialPort.getInputBufferBytesCount() > 0) {
                int[] bytes = serialPort.readIntArray();
                LOG.debug("{} {} {}", port, READ, arrayToString(bytes));
                //Дополняем массив байтов новыми байтами
                final int[] tmp = buffer.array();
                buffer = IntBuffer.allocate(tmp.length + bytes.length);
                buffer.put(tmp);
                buffer.put(bytes);
                if (lastIndexOf(buffer, NAK) > -1) {
                    throw new ScalesException("Device is not available because wrong last byte");
                }
                final int index = lastIndexOf(buffer, lastByte);
                if (index > -1) {
                    // wrap only narrows the buffer's limit; array() below still returns every
                    // received byte, terminator included.
                    buffer = IntBuffer.wrap(buffer.array(), 0, index);
                    proceed = false;
                }
            }
        }
        LOG.debug("All bytes: {} {} {}", port, READ, arrayToString(buffer.array()));
        clearInputOutput();
        return buffer.array();
    }

    /**
     * Scans the whole capacity from the end; because each buffer is exactly filled by put,
     * capacity equals the number of bytes received.
     */
    private int lastIndexOf(IntBuffer buffer, int last) {
        for (int i = buffer.capacity() - 1; i > -1; i--) {
            if (buffer.get(i) == last) {
                return i;
            }
        }
        return -1;
    }

    private void clearInputOutput() throws SerialPortException {
        LOG.debug("clearInputOutput");
        serialPort.purgePort(SerialPort.PURGE_RXCLEAR | SerialPort.PURGE_TXCLEAR);
    }

    /**
     * Formats values as unsigned bytes, for example "[2, 48, 4]".
     */
    private static String arrayToString(int[] b) {
        if (b == null) {
            return "[null]";
        }
        StringBuilder result = new StringBuilder("[");
        for (int i = 0; i < (b.length - 1); i++) {
            result.append(BytesUtils.toUnsignedByte(b[i])).append(", ");
        }
        return result.append(BytesUtils.toUnsignedByte(b[b.length - 1])).append(']').toString();
    }

    /**
     * Drops every dot, then leading zeros, then parses: "01.250" becomes "01250", then "1250",
     * giving 1250. A null, non-numeric or all-zero string such as "0.000" turns to "" and fails
     * parsing, which yields 0.
     */
    private static int getWeightInGrammes(String weight) {
        try {
            String weightInGrammes = StringUtils.stripStart(RegExUtils.replaceAll(weight, "\\.", ""), "0");
            return Integer.parseInt(weightInGrammes.trim());
        } catch (Exception e) {
            return 0;
        }
    }

    /**
     * Lets tests supply the port; from then on innerOpenPort never replaces it.
     */
    public void setPortAdapter(SerialPort adapter) {
        this.testMode = true;
        this.serialPort = adapter;
    }

    @Override
    public String getProvider() {
        return "cas";
    }

    public String getPort() {
        return port;
    }

    public void setPort(String port) {
        this.port = port;
    }

    @Override
    public String getReadableName() {
        return "CAS ER/AD";
    }

    /**
     * Changes the attempt count for later openPort and getWeight calls.
     */
    public void setErrorTryCount(int errorTryCount) {
        this.errorTryCount = errorTryCount;
    }

}
