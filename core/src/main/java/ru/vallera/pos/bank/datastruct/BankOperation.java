package ru.vallera.pos.bank.datastruct;

import java.util.List;
import java.util.function.Supplier;

/**
 * An operation the host offers in a menu; its action gives the slips to print.
 */
public record BankOperation(String name, Supplier<List<List<String>>> action) {
}
