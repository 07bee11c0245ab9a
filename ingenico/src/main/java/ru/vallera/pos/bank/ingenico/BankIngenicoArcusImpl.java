/*
 * Runs card payments through an external command-line program: each operation starts the
 * executable with slash-prefixed arguments and reads the outcome from response and result files in
 * the processing folder. start() reads cashreg.ini to find the executable, the response, result
 * and slip files and the code-message file. It then merges any pending ops.ini update, writes
 * registry paths on Windows and pings candidate serial ports to locate the pinpad.
 * prepareExecutableParameters builds arguments per operation type, readResponseFile merges the
 * files and pads a bare result code into a full response, and LastSale decides which reversal code
 * is sent. responseContainsOnlyOneFile is set while parameters are prepared and read when the
 * response files are read, so those two steps must run in that order.
 */
package ru.vallera.pos.bank.ingenico;

import com.sun.jna.platform.win32.Advapi32Util;
import com.sun.jna.platform.win32.WinReg;

import java.io.FileOutputStream;
import java.io.IOException;
import java.io.Writer;
import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.Paths;
import java.nio.file.StandardCopyOption;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.List;
import java.util.Optional;
import java.util.Properties;
import java.util.stream.Collectors;

import org.apache.commons.configuration.PropertiesConfiguration;
import org.apache.commons.io.FileUtils;
import org.apache.commons.lang3.StringUtils;
import org.apache.commons.lang3.SystemUtils;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

import ru.vallera.pos.CashException;
import ru.vallera.pos.bank.Bank;
import ru.vallera.pos.bank.LastSale;
import ru.vallera.pos.bank.ResBundleBank;
import ru.vallera.pos.bank.datastruct.AuthorizationData;
import ru.vallera.pos.bank.datastruct.BankOperation;
import ru.vallera.pos.bank.datastruct.BankOperationType;
import ru.vallera.pos.bank.datastruct.RefundData;
import ru.vallera.pos.bank.datastruct.ReversalData;
import ru.vallera.pos.bank.datastruct.SaleData;
import ru.vallera.pos.bank.exception.BankCommunicationException;
import ru.vallera.pos.bank.exception.BankException;
import ru.vallera.pos.bank.exception.BankExecutionException;
import ru.vallera.pos.bank.exception.BankOpenPortException;
import ru.vallera.pos.bank.filebased.AbstractFileBasedBank;
import ru.vallera.pos.bank.filebased.ResponseData;
import ru.vallera.pos.serial.SerialPortBridge;
import ru.vallera.pos.settings.BankSettings;
import ru.vallera.pos.settings.SettingsManager;
import ru.vallera.viki.lang.V;
import ru.dreamkas.start.configuration.SafeConfiguration;
import ru.dreamkas.start.services.mission_control.Constants;
import ru.dreamkas.utils.concurrent.ThreadUtils;

/**
 * Файловый банковский терминал Ingenico
 */
public class BankIngenicoArcusImpl extends AbstractFileBasedBank {

    private static final Logger log = LoggerFactory.getLogger(Bank.class);

    /**
     * Operation codes are sent as the value of the /o argument; the reversal code is
     * package-visible so a subclass can force it.
     */
    private static final int SALE_OPERATION_CODE = 1;
    private static final int LAST_OPERATION_REVERSAL_OPERATION_CODE = 2;
    private static final int REFUND_OPERATION_CODE = 3;
    static final int REVERSAL_OPERATION_CODE = 4;

    /**
     * Close-of-day code, sent only by prepareParametersForDailyLog.
     */
    private static final int CLOSE_OPERATION_CODE = 12;

    /**
     * Service menu codes, each run through execServiceOperation.
     */
    private static final int CASHIER_MENU_OPERATION_CODE = 98;
    private static final int ADMIN_MENU_OPERATION_CODE = 99;

    /**
     * Ping is used only when ops.ini defines a key with this number.
     */
    private static final int PING_OPERATION_CODE = 101;

    /**
     * Each value is appended directly after its prefix with no separator, for example "/o1".
     */
    private static final String AMOUNT_PARAMETER = "/a";
    private static final String CURRENCY_PARAMETER = "/c";
    static final String OPERATION_PARAMETER = "/o";
    private static final String TRACK2_DATA_PARAMETER = "/t";
    private static final String RRN_PARAMETER = "/r";

    /**
     * Sent with /c when the sale data carries no currency code.
     */
    private static final int DEFAULT_CURRENCY_CODE = 643;

    private static final Path PROCESSING_PATH = Paths.get("banks", "ingenico");
    private static final Path WIN_APP = Paths.get("CommandLineTool", "CommandLineTool.exe");

    private static final Path LINUX_APP = Paths.get("cashreg");

    private static final String CASHREG_INI = "cashreg.ini";
    private static final String LINUX_RESPONSE_FILE = "output.out";
    private static final String WIN_RESPONSE_FILE = "output.dat";

    /**
     * Pause in milliseconds between retries of the executable.
     */
    private static final int WAIT_BEFORE_REPEAT = 1000;
    private static final String OPS_INI_ENCODING = "cp1251";
    /**
     * Charset for reading and rewriting cashreg.ini; start() switches it to cp1251 on Windows.
     */
    private String iniFileCharset = "utf-8";

    private LastSale lastSale;

    /**
     * When false, no /c argument is added at all.
     */
    private boolean isCurrencyCodeSupported = true;
    /**
     * Response file first, then result file, so the response lines come first in readResponseFile.
     */
    private Path[] commonResponseFiles;
    /**
     * True only after daily-log parameters are prepared; then a missing response file is an error
     * instead of being skipped.
     */
    private boolean responseContainsOnlyOneFile;
    private Path resultDataFile;
    private Properties rcResIni;
    /**
     * Port to probe. It comes from settings, or from cashreg.ini PORT on non-Windows systems, and
     * is replaced by the port that answered the ping.
     */
    private String oldPort;
    /**
     * TIMEOUT from cashreg.ini plus one second.
     */
    private long responseTimeout;
    /**
     * Attempts per executable run: 3 on Windows and 1 elsewhere after start().
     */
    private int tryCount = 1;
    private boolean hasPingOperation;

    @Override
    public String getReadableName() {
        return V.L("Settings.BankTerminal.INGENICO");
    }

    @Override
    public String getProvider() {
        return "ingenico";
    }

    @Override
    public boolean isSearchable() {
        return true;
    }

    @Override
    protected Path getFullPathToProcessingFolder() {
        // On Windows the program lives in a fixed subfolder of the inherited processing folder.
        Path result = super.getFullPathToProcessingFolder();
        if(SystemUtils.IS_OS_WINDOWS) {
            result = result.resolve("Arcus2");
        }
        return result;
    }

    @Override
    public void start() throws CashException {
        // Runs first so the inherited processing setup exists before the paths below are resolved
        // from it.
        super.start();
        oldPort = SettingsManager.getSettings(BankSettings.class).getLastUsedPort();
        Path processingPath = getFullPathToProcessingFolder();
        Path iniFile;
        String defaultCharset = "utf-8";
        Properties properties;
        // On Windows cashreg.ini sits in the INI subfolder and both it and the output files
        // default to cp1251.
        if (SystemUtils.IS_OS_WINDOWS) {
            setTryCount(3);
            iniFileCharset = "cp1251";
            defaultCharset = "cp1251";
            iniFile = getWindowsIniPath(processingPath).resolve(CASHREG_INI);
            properties = getProperties(iniFile, iniFileCharset);
            setExecutableFile(processingPath.resolve(WIN_APP));
            setResponseFile(processingPath.resolve(properties.getProperty("OUTPUT_FILE", WIN_RESPONSE_FILE)));
        } else {
            setTryCount(1);
            iniFile = processingPath.resolve(CASHREG_INI);
            properties = getProperties(iniFile, iniFileCharset);
            // Only when settings hold no last used port is the ini PORT taken, with a fixed device
            // path as fallback.
            if(oldPort == null) {
                oldPort = properties.getProperty("PORT", "/dev/ttyS99");
            }
            setExecutableFile(processingPath.resolve(LINUX_APP));
            setResponseFile(processingPath.resolve(properties.getProperty("OUTPUT_FILE", LINUX_RESPONSE_FILE)));
        }
        // For example, TIMEOUT=5000 or no TIMEOUT gives 6000 ms; a non-numeric value throws
        // NumberFormatException and start() fails.
        responseTimeout = Long.parseLong(properties.getProperty("TIMEOUT", "5000")) + 1000L;
        // Reserves the configured port for this provider before any probing.
        SerialPortBridge.markPortAsUsed(properties.getProperty("PORT"), Constants.BANK, getProvider());
        resultDataFile = processingPath.resolve(properties.getProperty("RESULT_FILE", "rc.out"));
        setResponseFileCharset(properties.getProperty("OPCHARSET", defaultCharset));
        setSlipFileCharset(properties.getProperty("PRINTERCHARSET", defaultCharset));
        setSlipFile(processingPath.resolve(properties.getProperty("CHEQ_FILE", "p")));
        // Must follow setResponseFile and the resultDataFile assignment, since it captures both
        // paths.
        commonResponseFiles = new Path[]{getResponseFile(), resultDataFile};
        // The code-message file is resolved next to cashreg.ini and is always read as cp1251.
        rcResIni = getProperties(iniFile.getParent().resolve(properties.getProperty("RC_RESOLVE_FILE", "rc_res.ini")), "cp1251");
        setResponseData(new IngenicoResponseData());
        setLastSale(new LastSale(getProvider()));
        // Must precede establish, because it sets hasPingOperation, which decides whether ports
        // are probed.
        updateOps(iniFile.getParent());
        updateRegistryValues();
        establish(iniFile);
    }

    /**
     * Merges ops_new.ini into ops.ini. It backs up ops.ini, copies every key of the update over
     * it, saves the result and deletes the update file so the merge happens once. Any failure is
     * only logged; if it happens before the ping check, hasPingOperation stays false and establish
     * skips probing.
     */
    private void updateOps(Path iniPath) {
        try {
            Path opsUpdateFile = iniPath.resolve("ops_new.ini");
            Path opsFile = iniPath.resolve("ops.ini");
            SafeConfiguration ops = SafeConfiguration.create(opsFile, OPS_INI_ENCODING, false);
            if(Files.exists(opsUpdateFile)) {
                // The replacement writer emits each entry as plain key=value, without the
                // library's escaping or list-delimiter handling.
                ops.getLayout().getConfiguration().setIOFactory(new PropertiesConfiguration.DefaultIOFactory() {
                    @Override
                    public PropertiesConfiguration.PropertiesWriter createPropertiesWriter(Writer writer, char delimiter) {
                        return new PropertiesConfiguration.PropertiesWriter(writer, delimiter) {
                            @Override
                            public void writeProperty(String key, Object value, boolean forceSingleLine) throws IOException {
                                writeln(key + "=" + value);
                            }
                        };
                    }
                });
                Files.copy(opsFile, iniPath.resolve("ops_backup.ini"), StandardCopyOption.REPLACE_EXISTING);
                SafeConfiguration opsUpdate = SafeConfiguration.create(opsUpdateFile, OPS_INI_ENCODING, false);
                opsUpdate.getKeys().forEachRemaining(key -> ops.setString(key, opsUpdate.getString(key)));
                try (FileOutputStream out = new FileOutputStream(opsFile.toFile())) {
                    ops.save(out, OPS_INI_ENCODING);
                }
                Files.delete(opsUpdateFile);
            }
            //проверить, что существует операция PING
            hasPingOperation = ops.containsKey(String.valueOf(PING_OPERATION_CODE));
        } catch (Exception e) {
            log.warn("Can't update ops.ini:", e);
        }
    }

    /**
     * Only acts on Windows. It creates the keys under HKEY_LOCAL_MACHINE\SOFTWARE, under
     * Wow6432Node when the OS architecture string contains "64", and points the install, work,
     * exchange, ini, dialog and library paths at the processing folder. Any failure is logged and
     * start continues.
     */
    private void updateRegistryValues() {
        if (SystemUtils.IS_OS_WINDOWS) {
            try {
                String appFolder = getFullPathToProcessingFolder().toString();
                String wow6432Node = SystemUtils.OS_ARCH.contains("64") ? "\\Wow6432Node" : "";
                Advapi32Util.registryCreateKey(WinReg.HKEY_LOCAL_MACHINE, "SOFTWARE" + wow6432Node, "Arcom");
                Advapi32Util.registryCreateKey(WinReg.HKEY_LOCAL_MACHINE, "SOFTWARE" + wow6432Node + "\\Arcom", "ArcCom Auth Library");
                Advapi32Util.registrySetStringValue(WinReg.HKEY_LOCAL_MACHINE, "SOFTWARE" + wow6432Node + "\\Arcom\\ArcCom Auth Library", "InstallDir", appFolder);
                Advapi32Util.registrySetStringValue(WinReg.HKEY_LOCAL_MACHINE, "SOFTWARE" + wow6432Node + "\\Arcom\\ArcCom Auth Library", "WorkPath", appFolder);
                Advapi32Util.registrySetStringValue(WinReg.HKEY_LOCAL_MACHINE, "SOFTWARE" + wow6432Node + "\\Arcom\\ArcCom Auth Library", "ExchangePath", appFolder);
                Advapi32Util.registrySetStringValue(WinReg.HKEY_LOCAL_MACHINE, "SOFTWARE" + wow6432Node + "\\Arcom\\ArcCom Auth Library", "IniPath", appFolder + "\\INI");
                Advapi32Util.registrySetStringValue(WinReg.HKEY_LOCAL_MACHINE, "SOFTWARE" + wow6432Node + "\\Arcom\\ArcCom Auth Library", "DialogsPath", appFolder + "\\DLL\\dialogs.dll");
                Advapi32Util.registrySetStringValue(WinReg.HKEY_LOCAL_MACHINE, "SOFTWARE" + wow6432Node + "\\Arcom\\ArcCom Auth Library", "LocationPath", appFolder + "\\DLL\\ArcCom.dll");
                Advapi32Util.registryCreateKey(WinReg.HKEY_LOCAL_MACHINE, "SOFTWARE" + wow6432Node, "Arcus 2");
                Advapi32Util.registrySetStringValue(WinReg.HKEY_LOCAL_MACHINE, "SOFTWARE" + wow6432Node + "\\Arcus 2", "Path", appFolder);
                Advapi32Util.registrySetStringValue(WinReg.HKEY_LOCAL_MACHINE, "SOFTWARE" + wow6432Node + "\\Arcus 2", "StartMenuGroup", "IPS");
                Advapi32Util.registryCreateKey(WinReg.HKEY_LOCAL_MACHINE, "SOFTWARE" + wow6432Node + "\\Arcus 2", "Components");
                Advapi32Util.registrySetStringValue(WinReg.HKEY_LOCAL_MACHINE, "SOFTWARE" + wow6432Node + "\\Arcus 2\\Components", "Main", "1");
            } catch (Exception e) {
                log.warn("Can't update registry", e);
            }
        }
    }

    private Path getWindowsIniPath(Path path) {
        return path.resolve("INI");
    }

    @Override
    public synchronized ResponseData runExecutableAndGetResponseData(List<String> parameters, long timeout) throws BankCommunicationException {
        ResponseData result = null;
        for (int i = 0; i < getTryCount(); i++) {
            result = super.runExecutableAndGetResponseData(parameters, timeout);
            if (!"999".equals(result.getResponseCode())) {
                return result;
            }
            if (i < getTryCount() - 1) {
                ThreadUtils.sleep(WAIT_BEFORE_REPEAT);
            }
        }
        return result;
    }

    @Override
    protected String getCodeFromExitCode(int exitCode) {
        // The first line of the result file is the response code, and an empty file gives "255".
        // Without the file, or when it can't be read, the inherited exit-code mapping decides.
        if (Files.exists(resultDataFile)) {
            try {
                return FileUtils.readLines(resultDataFile.toFile(), getResponseFileCharset()).stream().findFirst().orElse("255");
            } catch (IOException e) {
                log.error("getCodeFromExitCode", e);
            }
        }
        return super.getCodeFromExitCode(exitCode);
    }

    /**
     * With no ping operation in ops.ini, nothing is probed. Otherwise it tries only oldPort when
     * known, else every available bank port. Each port is written into cashreg.ini and then
     * pinged, and the first one that answers successfully is kept and marked as used. A failed
     * ping or a communication error moves on to the next port, and when none answers
     * BankOpenPortException is thrown.
     */
    private void establish(Path iniFilePath) {
        //стандартный операнд ping(101) не описан? выходим
        if(!hasPingOperation) {
            return;
        }
        List<String> availablePorts = oldPort != null ? Collections.singletonList(oldPort) : SerialPortBridge.getAvailablePorts(Constants.BANK);
        log.info("Available ports to search pinpad [{}]", String.join(", ", availablePorts));
        for (String port : availablePorts) {
            try {
                log.info("Search pinpad on {}", port);
                setPortProperty(iniFilePath, port);
                if (runExecutableAndGetResponseData(Collections.singletonList(OPERATION_PARAMETER + PING_OPERATION_CODE), getResponseTimeout()).isSuccessful()) {
                    oldPort = port;
                    SerialPortBridge.markPortAsUsed(port, Constants.BANK, getProvider());
                    return;
                }
            } catch (BankCommunicationException e) {
                log.warn("Terminal not fount on {}", port);
            }
        }
        throw new BankOpenPortException(ResBundleBank.getString("ERROR_COMMUNICATION"));
    }

    protected void setPortProperty(Path iniFilePath, String port) {
        setProperty(iniFilePath, "PORT", port);
    }

    /**
     * Rewrites every line that starts with name, ignoring case, as the whitespace-stripped key
     * before "=" followed by "=" and value; other lines are kept. Because the match is by prefix,
     * any key beginning with name is also rewritten, and nothing is added when no line matches. A
     * read or write failure becomes BankOpenPortException.
     */
    protected void setProperty(Path iniFilePath, String name, String value) {
        try {
            List<String> props = FileUtils.readLines(iniFilePath.toFile(), iniFileCharset)
                    .stream()
                    .map(s -> StringUtils.startsWithIgnoreCase(s, name) ? StringUtils.substringBefore(StringUtils.deleteWhitespace(s), "=") + "=" + value : s)
                    .collect(Collectors.toList());
            FileUtils.writeLines(iniFilePath.toFile(), iniFileCharset, props);
        } catch (IOException e) {
            throw new BankOpenPortException(ResBundleBank.getString("ERROR_CONFIG"), e);
        }
    }

    public long getResponseTimeout() {
        return responseTimeout;
    }

    @Override
    public List<String> prepareExecutableParameters(SaleData saleData, BankOperationType operationType) {
        responseContainsOnlyOneFile = false;
        List<String> result = new ArrayList<>();
        makeCodeOperationByOperationType(saleData, operationType).ifPresent(result::add);
        makeAmountParameter(saleData).ifPresent(result::add);
        makeCurrencyCodeParameter(saleData).ifPresent(result::add);
        if (operationType == BankOperationType.SALE) {
            makeTrack2Parameter(saleData).ifPresent(result::add);
        } else {
            makeRefNumberParameter((RefundData) saleData).ifPresent(result::add);
        }
        return result;
    }

    @Override
    public Path getProcessing() {
        return PROCESSING_PATH;
    }

    @Override
    public List<String> prepareParametersForDailyLog() {
        // Marks the run as a daily log, so readResponseFile fails if the response file is missing.
        responseContainsOnlyOneFile = true;
        return Collections.singletonList(OPERATION_PARAMETER + CLOSE_OPERATION_CODE);
    }

    @Override
    public void fillSpecificFields(AuthorizationData ad, ResponseData responseData, SaleData saleData, BankOperationType operationType) {
        // Recovers the numeric code from the built argument, for example "/o3" gives 3.
        makeCodeOperationByOperationType(saleData, operationType).ifPresent(value -> ad.setOperationCode(Long.parseLong(StringUtils.substringAfter(value, OPERATION_PARAMETER).trim())));
    }

    @Override
    public void makeSlip(AuthorizationData ad, ResponseData responseData, List<String> slip, BankOperationType operationType) {
        List<List<String>> result = new ArrayList<>();
        if (!slip.isEmpty()) {
            result.add(slip);
            if(responseData.isSuccessful()) {
                result.add(new ArrayList<>(slip));
            }
        }
        ad.setSlips(result);
    }

    @Override
    public void actionsOnSuccess(AuthorizationData ad, SaleData originalData, ResponseData responseData, BankOperationType operationType) throws BankException {
        // A successful sale becomes the last sale. Any other success clears it, so a later
        // reversal isn't matched against an already reversed or refunded sale.
        if (operationType == BankOperationType.SALE) {
            getLastSale().saveLastSale(ad);
        } else {
            getLastSale().clear();
        }
    }

    @Override
    public void actionsOnFault(AuthorizationData ad, SaleData originalData, ResponseData responseData, BankOperationType operationType) throws BankException {
        // Only a failed reversal clears the stored last sale; failed sales and refunds leave it as
        // it was.
        if (operationType == BankOperationType.REVERSAL) {
            log.info("lastOperation is set to FALSE due to error on REVERSAL");
            getLastSale().clear();
        }
    }

    @Override
    public boolean canBeProcessedAsReversal(ReversalData saleData) {
        return true;
    }

    public void setCurrencyCodeSupported(boolean isCurrencyCodeSupported) {
        this.isCurrencyCodeSupported = isCurrencyCodeSupported;
    }

    /**
     * Prefers raw track 2 wrapped as "/t;" + track + "?". Otherwise, with a card number and expiry
     * date, it builds "/tM" + number + "=" + expiry in the response data's track-2 date format +
     * "?". Without either, no argument is added.
     */
    protected Optional<String> makeTrack2Parameter(SaleData sd) {
        if (sd != null && sd.getCard() != null) {
            if (StringUtils.isNotBlank(sd.getCard().getTrack2())) {
                return Optional.of(TRACK2_DATA_PARAMETER + ";" + StringUtils.trim(sd.getCard().getTrack2()) + "?");
            }
            if (sd.getCard().getExpiryDate() != null && StringUtils.isNotBlank(sd.getCard().getCardNumber())) {
                return Optional.of(TRACK2_DATA_PARAMETER + "M" + StringUtils.trim(sd.getCard().getCardNumber()) + "=" + IngenicoResponseData.TRACK2_DATE_FORMAT.format(sd.getCard().getExpiryDate()) + "?");
            }
            return Optional.empty();
        } else {
            return Optional.empty();
        }
    }

    private Optional<String> makeAmountParameter(SaleData saleData) {
        if (saleData != null && saleData.getAmount() != null) {
            // The amount's string form is appended as is, so any formatting comes from its type's
            // toString.
            return Optional.of(AMOUNT_PARAMETER + saleData.getAmount());
        }
        return Optional.empty();
    }

    private Optional<String> makeCurrencyCodeParameter(SaleData saleData) {
        if (isCurrencyCodeSupported && saleData != null) {
            // For example, missing currency data with support on gives "/c643".
            return Optional.of(CURRENCY_PARAMETER + ((saleData.getCurrencyCode() != null) ? saleData.getCurrencyCode() : DEFAULT_CURRENCY_CODE));
        }
        return Optional.empty();
    }

    protected Optional<String> makeCodeOperationByOperationType(SaleData saleData, BankOperationType operationType) {
        switch (operationType) {
            case SALE:
                return Optional.of(OPERATION_PARAMETER + SALE_OPERATION_CODE);
            case REVERSAL:
                // A reversal of the stored last sale uses code 2 and any other reversal uses code
                // 4.
                return Optional.of(OPERATION_PARAMETER + (lastSale.isLastSale((ReversalData) saleData) ? LAST_OPERATION_REVERSAL_OPERATION_CODE : REVERSAL_OPERATION_CODE));
            case REFUND:
                return Optional.of(OPERATION_PARAMETER + REFUND_OPERATION_CODE);
            default:
                // Other types produce no operation argument, and fillSpecificFields then leaves
                // the operation code unset.
                log.error("Unsupported operation " + operationType);
                return Optional.empty();
        }
    }

    private Optional<String> makeRefNumberParameter(RefundData refundData) {
        if (refundData != null && refundData.getRefNumber() != null) {
            // Left-pads to 12 characters with zeros, for example 12345 gives "/r000000012345";
            // longer values are not cut.
            return Optional.of(RRN_PARAMETER + StringUtils.leftPad(refundData.getRefNumber().toString(), 12, '0'));
        }
        return Optional.empty();
    }

    @Override
    public List<List<String>> dailyLog() throws BankException {
        // Day close clears the stored last sale before the inherited daily log runs.
        getLastSale().clear();
        return super.dailyLog();
    }

    void setLastSale(LastSale lastSale) {
        this.lastSale = lastSale;
    }

    /**
     * Created lazily so the helpers work even if start() has not run.
     */
    LastSale getLastSale() {
        if (lastSale == null) {
            setLastSale(new LastSale(getProvider()));
        }
        return lastSale;
    }

    @Override
    public List<? extends BankOperation> getAvailableServiceOperations() {
        return Arrays.asList(
                new BankOperation("Меню кассира", () -> execServiceOperation(CASHIER_MENU_OPERATION_CODE)),
                new BankOperation("Меню администратора", () -> execServiceOperation(ADMIN_MENU_OPERATION_CODE))
        );
    }

    /**
     * Runs a menu operation with no other arguments. On success it returns the logged slip as a
     * single slip, or none if it is empty; on failure it throws with the response message.
     */
    private List<List<String>> execServiceOperation(int operationCode) {
        ResponseData result = runExecutableAndGetResponseData(new String[]{OPERATION_PARAMETER + operationCode});
        if (result.isSuccessful()) {
            List<String> slip = logSlipFile(readSlipFile());
            return slip.isEmpty() ? Collections.emptyList() : Collections.singletonList(slip);
        } else {
            throw new BankExecutionException(result.getMessage());
        }
    }

    @Override
    public List<? extends BankOperation> getAvailableOperations() {
        return Collections.emptyList();
    }

    /**
     * Reads and deletes each file in order, concatenating their lines. A missing result file is
     * always skipped, and a missing response file is skipped except during a daily log.
     */
    @Override
    public List<String> readResponseFile() throws BankCommunicationException {
        List<String> result = new ArrayList<>();
        for(Path responseFile : commonResponseFiles) {
            try {
                List<String> file = readFileAndDelete(responseFile, getResponseFileCharset());
                log.debug("File {}: {}", responseFile, file);
                result.addAll(file);
            } catch (IOException e) {
                if (!responseFile.equals(resultDataFile) && responseContainsOnlyOneFile) {
                    log.error("Response file not found", e);
                    throw new BankCommunicationException(ResBundleBank.getString("RESPONSE_FILE_NOT_FOUND"));
                }
            }
        }
        // A single line is a bare result code. It is padded with four empty lines plus a message
        // taken from the code-message file, a success text for "000", or "Код ошибки" with the
        // code. For example ["005"], with no mapping, becomes ["005","","","","","Код ошибки
        // 005"].
        if (result.size() == 1) {
            result.add("");
            result.add("");
            result.add("");
            result.add("");
            String message = rcResIni.getProperty(result.get(0));
            if (message != null) {
                result.add(message);
            } else if ("000".equals(result.get(0))) {
                result.add("Успешно");
            } else {
                result.add("Код ошибки " + result.get(0));
            }
        }
        return result;
    }

    @Override
    protected void deleteResponseFiles() {
        for (Path file : commonResponseFiles) {
            deleteFile(file);
        }
        deleteFile(getSlipFile());
    }

    private int getTryCount() {
        return tryCount;
    }

    /**
     * Returns this for chaining; start() overwrites the value with its own per-OS count.
     */
    public BankIngenicoArcusImpl setTryCount(int tryCount) {
        this.tryCount = tryCount;
        return this;
    }
}
