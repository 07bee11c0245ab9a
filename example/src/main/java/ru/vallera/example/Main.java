/*
 * A command-line harness that plays the POS host for one device. The first argument picks the
 * device, and a factory method creates it and returns a Command closure over it. The main loop
 * then feeds each trimmed, space-split input line to that closure until end of input or quit. A
 * returned object prints as it is, null prints as ok, and an exception prints as an error line
 * without ending the loop. Each factory's default branch returns its command list, so an unknown
 * command acts as a help request rather than an error.
 */
package ru.vallera.example;

import java.io.BufferedReader;
import java.io.InputStreamReader;
import java.nio.charset.StandardCharsets;
import java.time.Duration;
import java.util.Arrays;
import java.util.List;

import ru.dreamkas.start.services.mission_control.Constants;
import ru.vallera.pos.bank.Bank;
import ru.vallera.pos.bank.datastruct.AuthorizationData;
import ru.vallera.pos.bank.datastruct.BankOperation;
import ru.vallera.pos.bank.datastruct.CardData;
import ru.vallera.pos.bank.datastruct.RefundData;
import ru.vallera.pos.bank.datastruct.ReversalData;
import ru.vallera.pos.bank.datastruct.SaleData;
import ru.vallera.pos.bank.ingenico.BankIngenicoArcusImpl;
import ru.vallera.pos.bank.ingenico.BankNewPos6210Impl;
import ru.vallera.pos.cashdrawer.CashDrawerImpl;
import ru.vallera.pos.scales.cas.ad.CasErAd;
import ru.vallera.pos.scales.emulator.ScalesEmulator;
import ru.vallera.pos.serial.SerialPortBridge;
import ru.vallera.pos.stubs.StubCashDrawer;
import ru.vallera.pos.techprocess.TechProcessEvents;

/**
 * Plays the host (the POS program) for one plug-in: creates it, starts it, then turns each line
 * of standard input into a call and prints what comes back.
 */
public class Main {

    /**
     * Receives the split words of one input line, the first being the command; returning null
     * means done with nothing to show.
     */
    interface Command {
        Object run(String[] words) throws Exception;
    }

    public static void main(String[] args) throws Exception {
        if (args.length == 0) {
            System.out.println("usage: java -jar example.jar emulator|cas|drawer|ingenico|newpos6210");
            return;
        }
        // The emulator, drawer and bank devices are started here, before any input is read, so a
        // start failure ends main with the exception instead of an error line; cas waits for a
        // start command.
        Command device = switch (args[0]) {
            case "emulator" -> emulator();
            case "cas" -> cas();
            case "drawer" -> drawer();
            case "ingenico" -> bank(new BankIngenicoArcusImpl());
            case "newpos6210" -> bank(new BankNewPos6210Impl());
            default -> throw new IllegalArgumentException("unknown device " + args[0]);
        };
        BufferedReader in = new BufferedReader(new InputStreamReader(System.in, StandardCharsets.UTF_8));
        // Stops at end of input or at a line that reads quit once trimmed, so " quit " also ends
        // the session.
        for (String line; (line = in.readLine()) != null && !line.trim().equals("quit"); ) {
            if (line.isBlank()) {
                continue;
            }
            try {
                // Trimming first keeps a leading blank from producing an empty first word: "  sale
                // 100" becomes [sale, 100]. A missing argument, e.g. "sale" alone, ends up in the
                // catch below as an index error message.
                Object result = device.run(line.trim().split("\\s+"));
                System.out.println(result == null ? "ok" : result);
            } catch (Exception e) {
                System.out.println("error: " + e.getMessage());
            }
        }
    }

    private static Command emulator() {
        ScalesEmulator scales = new ScalesEmulator();
        scales.start();
        return words -> switch (words[0]) {
            case "weight" -> scales.getWeight();
            case "tare" -> {
                // Tare is always requested with 0; as its test shows, the emulator tares whatever
                // is on the pan instead.
                scales.setTare(0);
                yield null;
            }
            case "zero" -> {
                scales.setZero();
                yield null;
            }
            case "params" -> scales.getParameters();
            default -> "commands: weight, tare, zero, params, quit";
        };
    }

    private static Command cas() {
        CasErAd scales = new CasErAd();
        return words -> switch (words[0]) {
            case "search" -> {
                // Ports named after search are tried as given; without any, the search covers this
                // machine's ports not claimed by another device kind.
                List<String> ports = words.length > 1 ? Arrays.asList(words).subList(1, words.length)
                        : SerialPortBridge.getAvailablePorts(Constants.SCALES);
                // Each search step is printed as it is reported.
                yield scales.search(System.out::println, ports) ? "found on " + scales.getPort() : "not found";
            }
            case "start" -> {
                // Without a port argument, the driver's port is left as it was before start.
                if (words.length > 1) {
                    scales.setPort(words[1]);
                }
                scales.start();
                yield "started on " + scales.getPort();
            }
            case "weight" -> scales.getWeight();
            case "stop" -> {
                scales.stop();
                yield null;
            }
            default -> "commands: search [PORT...], start [PORT], weight, stop, quit";
        };
    }

    private static Command drawer() {
        // The close delay (in seconds, default 5) and a forced start failure come from the
        // drawer.closeAfter and drawer.failStart system properties, so the same stubs can play a
        // drawer that shuts itself or one that is absent.
        Duration closeAfter = Duration.ofSeconds(Long.getLong("drawer.closeAfter", 5));
        boolean failStart = Boolean.getBoolean("drawer.failStart");
        // Both drawer slots get a stub with its own name, so the printed lines show which one
        // CashDrawerImpl uses.
        CashDrawerImpl drawer = new CashDrawerImpl(new StubCashDrawer("printer's", closeAfter, failStart),
                new StubCashDrawer("internal", closeAfter, failStart), new TechProcessEvents() {
                    @Override
                    public void eventOpenDrawer() {
                        System.out.println("event: drawer opened");
                    }

                    @Override
                    public void eventCloseDrawer() {
                        System.out.println("event: drawer closed");
                    }
                });
        drawer.start();
        return words -> switch (words[0]) {
            case "open" -> {
                drawer.openDrawer();
                yield null;
            }
            case "state" -> drawer.isOpenDrawer() ? "open" : "closed";
            case "wait" -> {
                // Only asks the drawer to start waiting; closing is reported later through the
                // eventCloseDrawer callback above.
                drawer.startWaitingCloseDrawer();
                yield null;
            }
            case "stopwait" -> {
                drawer.stopWaitingCloseDrawer();
                yield null;
            }
            default -> "commands: open, state, wait, stopwait, quit";
        };
    }

    private static Command bank(Bank bank) {
        // The terminal must start before the command closure exists, so an unreachable terminal
        // stops the program at once.
        bank.start();
        System.out.println(bank.getReadableName() + " started");
        return words -> switch (words[0]) {
            // Amounts are in minor units, e.g. sale 12550 is 125.50 on the slip, as the bank test
            // shows. An optional third word is passed as track 2 card data, and a non-numeric
            // amount fails in Long.valueOf and prints as an error.
            case "sale" -> printSlips(bank.sale(new SaleData(Long.valueOf(words[1]), null,
                    words.length > 2 ? new CardData(words[2], null, null) : null)));
            // refund and reversal both need the RRN of the original operation as their third word.
            case "refund" -> printSlips(bank.refund(new RefundData(Long.valueOf(words[1]), null, words[2])));
            case "reversal" -> printSlips(bank.reversal(new ReversalData(Long.valueOf(words[1]), null, words[2])));
            case "close" -> printSlips(bank.dailyLog());
            case "service" -> {
                // The menu is printed on every service command, numbered from 1.
                List<? extends BankOperation> operations = bank.getAvailableServiceOperations();
                for (int i = 0; i < operations.size(); i++) {
                    System.out.println((i + 1) + ". " + operations.get(i).name());
                }
                // service N runs item N through index N-1, so service 0 or a number past the list
                // ends in an index error.
                yield words.length > 1 ? printSlips(operations.get(Integer.parseInt(words[1]) - 1).action().get())
                        : operations.size() + " service operation(s)";
            }
            default -> "commands: sale AMOUNT [TRACK2], refund AMOUNT RRN, reversal AMOUNT RRN, close, service [N], quit";
        };
    }

    /**
     * Prints the slips, then returns the whole result so the loop prints it as well.
     */
    private static AuthorizationData printSlips(AuthorizationData result) {
        printSlips(result.getSlips());
        return result;
    }

    private static String printSlips(List<List<String>> slips) {
        // Each slip's lines are joined and closed with a dashed separator; a declined refund, for
        // example, prints one slip and returns "1 slip(s)".
        slips.forEach(slip -> System.out.println(String.join("\n", slip) + "\n--------"));
        return slips.size() + " slip(s)";
    }
}
