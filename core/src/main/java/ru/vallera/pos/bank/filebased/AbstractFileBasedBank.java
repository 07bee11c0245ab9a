/*
 * Runs a terminal's command-line tool for each operation and turns the files it leaves into
 * results. sale, refund and reversal all go through process: the subclass builds the arguments,
 * the tool runs in the processing folder under a three-minute limit, the exit code and response
 * lines are parsed into the shared ResponseData, and the slip file is read, logged and passed to
 * makeSlip before the success or fault hook runs. The response and slip files are deleted before
 * each run, so a run does not pick up an earlier one's files unless a delete fails, which is only
 * logged.
 */
package ru.vallera.pos.bank.filebased;

import java.io.IOException;
import java.io.Reader;
import java.nio.charset.Charset;
import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.Paths;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.List;
import java.util.Properties;
import java.util.concurrent.TimeUnit;

import org.apache.commons.io.FileUtils;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

import ru.vallera.pos.CashException;
import ru.vallera.pos.bank.Bank;
import ru.vallera.pos.bank.ResBundleBank;
import ru.vallera.pos.bank.datastruct.AuthorizationData;
import ru.vallera.pos.bank.datastruct.BankOperationType;
import ru.vallera.pos.bank.datastruct.RefundData;
import ru.vallera.pos.bank.datastruct.ReversalData;
import ru.vallera.pos.bank.datastruct.SaleData;
import ru.vallera.pos.bank.exception.BankCommunicationException;
import ru.vallera.pos.bank.exception.BankException;
import ru.vallera.pos.bank.exception.BankExecutionException;

/**
 * A terminal driven through its command-line tool: each operation runs the tool in the processing
 * folder with the operation's parameters and reads the answer and the slip from the files it
 * writes. The plug-in fills the hooks.
 */
public abstract class AbstractFileBasedBank implements Bank {

    private static final Logger log = LoggerFactory.getLogger(AbstractFileBasedBank.class);
    /**
     * Operations wait on the person at the pinpad.
     */
    private static final long OPERATION_TIMEOUT = TimeUnit.MINUTES.toMillis(3);

    /**
     * These must be set through the setters before the first run; no paths have defaults, only the
     * charsets do.
     */
    private Path executableFile;
    private Path responseFile;
    private Path slipFile;
    private String responseFileCharset = "utf-8";
    private String slipFileCharset = "utf-8";
    /**
     * One object is reused: each run parses into it and returns it, so a result taken earlier
     * changes when the next run parses.
     */
    private ResponseData responseData;

    @Override
    public void start() throws CashException {
        // Only logs; nothing is checked or run at start.
        log.info("Start {} in {}", getProvider(), getFullPathToProcessingFolder());
    }

    public abstract Path getProcessing();

    protected Path getFullPathToProcessingFolder() {
        // Resolved against user.dir, so a relative processing path such as "bank" names a folder
        // below the working directory, while an absolute one replaces it.
        return Paths.get(System.getProperty("user.dir")).resolve(getProcessing());
    }

    public abstract List<String> prepareExecutableParameters(SaleData saleData, BankOperationType operationType);

    public abstract List<String> prepareParametersForDailyLog();

    public abstract void fillSpecificFields(AuthorizationData ad, ResponseData responseData, SaleData saleData, BankOperationType operationType);

    public abstract void makeSlip(AuthorizationData ad, ResponseData responseData, List<String> slip, BankOperationType operationType);

    public abstract void actionsOnSuccess(AuthorizationData ad, SaleData originalData, ResponseData responseData, BankOperationType operationType) throws BankException;

    public abstract void actionsOnFault(AuthorizationData ad, SaleData originalData, ResponseData responseData, BankOperationType operationType) throws BankException;

    /**
     * A reversal refused here goes to the terminal as a refund.
     */
    public abstract boolean canBeProcessedAsReversal(ReversalData saleData);

    /**
     * The lines of the terminal's answer, which the ResponseData parses.
     */
    public abstract List<String> readResponseFile() throws BankCommunicationException;

    @Override
    public AuthorizationData sale(SaleData saleData) throws BankException {
        return process(saleData, BankOperationType.SALE);
    }

    @Override
    public AuthorizationData refund(RefundData refundData) throws BankException {
        return process(refundData, BankOperationType.REFUND);
    }

    @Override
    public AuthorizationData reversal(ReversalData reversalData) throws BankException {
        // A reversal that canBeProcessedAsReversal refuses runs as REFUND, with the same
        // ReversalData passed on to the hooks.
        return process(reversalData, canBeProcessedAsReversal(reversalData) ? BankOperationType.REVERSAL : BankOperationType.REFUND);
    }

    private AuthorizationData process(SaleData saleData, BankOperationType operationType) throws BankException {
        // Throws BankCommunicationException when the tool cannot run or times out; in that case
        // nothing below runs.
        ResponseData response = runExecutableAndGetResponseData(prepareExecutableParameters(saleData, operationType), OPERATION_TIMEOUT);
        // The amount comes from the request, not from the terminal's answer.
        AuthorizationData ad = new AuthorizationData(response.isSuccessful(), response.getResponseCode(), response.getMessage(),
                response.getAuthCode(), response.getRefNumber(), saleData.getAmount());
        // Plug-in fields are filled before the slip is made and before the outcome hook, so both
        // can use them.
        fillSpecificFields(ad, response, saleData, operationType);
        // The slip is read and its file deleted whether or not the operation was approved; no file
        // gives an empty list.
        makeSlip(ad, response, logSlipFile(readSlipFile()), operationType);
        // process itself does not throw on a decline: it returns with status false unless
        // actionsOnFault throws.
        if (response.isSuccessful()) {
            actionsOnSuccess(ad, saleData, response, operationType);
        } else {
            actionsOnFault(ad, saleData, response, operationType);
        }
        return ad;
    }

    @Override
    public List<List<String>> dailyLog() throws BankException {
        ResponseData response = runExecutableAndGetResponseData(prepareParametersForDailyLog(), OPERATION_TIMEOUT);
        // The slip is read, and its file removed, before the status check, so a failed close still
        // clears it.
        List<String> slip = logSlipFile(readSlipFile());
        if (!response.isSuccessful()) {
            throw new BankExecutionException(response.getMessage());
        }
        // A slip becomes a one-element list; an empty slip gives no slips at all.
        return slip.isEmpty() ? Collections.emptyList() : Collections.singletonList(slip);
    }

    /**
     * The array form always uses the three-minute limit.
     */
    public ResponseData runExecutableAndGetResponseData(String[] parameters) throws BankCommunicationException {
        return runExecutableAndGetResponseData(Arrays.asList(parameters), OPERATION_TIMEOUT);
    }

    /**
     * Runs the tool in the processing folder and waits for it; past the timeout it is ended and
     * BankCommunicationException is thrown.
     */
    public ResponseData runExecutableAndGetResponseData(List<String> parameters, long timeout) throws BankCommunicationException {
        // Removes the previous run's files first, so what is read afterwards comes from this run.
        deleteResponseFiles();
        List<String> command = new ArrayList<>();
        // The tool path comes first, then each argument as its own item; no shell parses them, so
        // spaces in an argument need no quoting.
        command.add(executableFile.toString());
        command.addAll(parameters);
        log.info("Run {}", command);
        try {
            // Stdout goes to the null device so a full pipe cannot stall the tool; stderr goes to
            // this program's own stderr.
            Process process = new ProcessBuilder(command).directory(getFullPathToProcessingFolder().toFile())
                    .redirectOutput(ProcessBuilder.Redirect.DISCARD).redirectError(ProcessBuilder.Redirect.INHERIT).start();
            // On timeout the tool is killed and its files are not read.
            if (!process.waitFor(timeout, TimeUnit.MILLISECONDS)) {
                process.destroyForcibly();
                throw new BankCommunicationException(ResBundleBank.getString("ERROR_COMMUNICATION"));
            }
            // getCodeFromExitCode turns the exit code into the response code, giving "0" for exit
            // 0 unless a subclass overrides it.
            String code = getCodeFromExitCode(process.exitValue());
            // Parsing fills the shared ResponseData from the code and the subclass's response
            // lines; a failed read surfaces from readResponseFile as BankCommunicationException.
            responseData.parse(code, readResponseFile());
            log.info("Response {}: {}", responseData.getResponseCode(), responseData.getMessage());
            return responseData;
        } catch (IOException e) {
            log.error("Can't run {}", command, e);
            throw new BankCommunicationException(ResBundleBank.getString("ERROR_COMMUNICATION"));
        } catch (InterruptedException e) {
            // Sets the interrupt flag again before reporting, so the calling thread still knows it
            // was interrupted.
            Thread.currentThread().interrupt();
            throw new BankCommunicationException(ResBundleBank.getString("ERROR_COMMUNICATION"));
        }
    }

    /**
     * Hook for subclasses whose tool maps exit codes differently; by default the number is used as
     * text.
     */
    protected String getCodeFromExitCode(int exitCode) {
        return String.valueOf(exitCode);
    }

    /**
     * An absent slip file gives an empty slip.
     */
    public List<String> readSlipFile() {
        // Any IOException, an unreadable file as well as a missing one, gives an empty slip and
        // only a debug line.
        try {
            return readFileAndDelete(slipFile, slipFileCharset);
        } catch (IOException e) {
            log.debug("No slip file {}", slipFile);
            return Collections.emptyList();
        }
    }

    public List<String> logSlipFile(List<String> slip) {
        // Logs the whole slip at info level, one line per slip line, and passes it back unchanged
        // so calls can be chained.
        log.info("Slip:\n{}", String.join("\n", slip));
        return slip;
    }

    public List<String> readFileAndDelete(Path file, String charset) throws IOException {
        // If reading fails, the exception is thrown before the delete, so the file stays in place.
        List<String> result = FileUtils.readLines(file.toFile(), charset);
        Files.delete(file);
        return result;
    }

    protected void deleteFile(Path file) {
        try {
            // A missing file is fine; a failed delete is only logged, and the run goes on.
            Files.deleteIfExists(file);
        } catch (IOException e) {
            log.warn("Can't delete {}", file, e);
        }
    }

    protected void deleteResponseFiles() {
        deleteFile(responseFile);
        deleteFile(slipFile);
    }

    public Properties getProperties(Path file, String charset) {
        Properties result = new Properties();
        // Any read failure, a missing file included, becomes BankException with the configuration
        // error message.
        try (Reader reader = Files.newBufferedReader(file, Charset.forName(charset))) {
            result.load(reader);
        } catch (IOException e) {
            throw new BankException(ResBundleBank.getString("ERROR_CONFIG"), e);
        }
        return result;
    }

    public void setExecutableFile(Path executableFile) {
        this.executableFile = executableFile;
    }

    public Path getResponseFile() {
        return responseFile;
    }

    public void setResponseFile(Path responseFile) {
        this.responseFile = responseFile;
    }

    public String getResponseFileCharset() {
        return responseFileCharset;
    }

    public void setResponseFileCharset(String responseFileCharset) {
        this.responseFileCharset = responseFileCharset;
    }

    public void setSlipFileCharset(String slipFileCharset) {
        this.slipFileCharset = slipFileCharset;
    }

    public Path getSlipFile() {
        return slipFile;
    }

    public void setSlipFile(Path slipFile) {
        this.slipFile = slipFile;
    }

    /**
     * Must be set before any run, because runExecutableAndGetResponseData parses into this object.
     */
    public void setResponseData(ResponseData responseData) {
        this.responseData = responseData;
    }
}
