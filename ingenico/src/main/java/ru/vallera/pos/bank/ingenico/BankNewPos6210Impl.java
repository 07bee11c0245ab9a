/*
 * Adapts the same file-based terminal to another device. Its files sit under a separate processing
 * folder, with a Windows or ARM Linux subfolder resolved against the working directory. It offers
 * no service menus, writes the port under COM_PORT, and always sends the plain reversal code
 * instead of consulting the last sale.
 */
package ru.vallera.pos.bank.ingenico;

import java.nio.file.Path;
import java.nio.file.Paths;
import java.util.Collections;
import java.util.List;
import java.util.Optional;

import org.apache.commons.lang3.SystemUtils;

import ru.vallera.pos.bank.datastruct.BankOperation;
import ru.vallera.pos.bank.datastruct.BankOperationType;
import ru.vallera.pos.bank.datastruct.SaleData;
import ru.vallera.viki.lang.V;

/**
 * Файловый банковский терминал NewPos6210
 */
public class BankNewPos6210Impl extends BankIngenicoArcusImpl {

    private static final Path PROCESSING_PATH = Paths.get("banks", "Arcus_NewPos6210");
    /**
     * Resolved once when the class loads, from the user.dir property, and returned instead of the
     * inherited folder, so the Windows subfolder added by the parent is not used.
     */
    private static final Path FULL_PROCESSING_PATH = Paths.get(System.getProperty("user.dir"))
            .resolve(PROCESSING_PATH)
            .resolve(SystemUtils.IS_OS_WINDOWS ? "windows" : "linux_arm");

    @Override
    public String getReadableName() {
        return V.L("Settings.BankTerminal.NewPos6210");
    }

    @Override
    public String getProvider() {
        return "newPos6210";
    }

    @Override
    public Path getProcessing() {
        return PROCESSING_PATH;
    }

    @Override
    protected Path getFullPathToProcessingFolder() {
        return FULL_PROCESSING_PATH;
    }

    @Override
    public List<? extends BankOperation> getAvailableServiceOperations() {
        return Collections.emptyList();
    }

    @Override
    protected void setPortProperty(Path iniFilePath, String port) {
        // On Windows, port names longer than four characters are written in device-path form, for
        // example COM10 becomes "//./COM10", while COM1 stays as is.
        if(SystemUtils.IS_OS_WINDOWS && port.length() > 4) {
            setProperty(iniFilePath, "COM_PORT", String.format("//./%s", port));
        } else {
            setProperty(iniFilePath, "COM_PORT", port);
        }
    }

    @Override
    protected Optional<String> makeCodeOperationByOperationType(SaleData saleData, BankOperationType operationType) {
        // Reversals always use code 4, even for the last sale; other types use the inherited
        // mapping.
        return operationType == BankOperationType.REVERSAL ? Optional.of(OPERATION_PARAMETER + REVERSAL_OPERATION_CODE) :
                super.makeCodeOperationByOperationType(saleData, operationType);
    }
}
