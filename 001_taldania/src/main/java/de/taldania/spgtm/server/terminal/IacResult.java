/*
 * Outcomes that processIAC reports for one block of Telnet negotiation.
 */
package de.taldania.spgtm.server.terminal;

enum IacResult {
    negotiationPending, negotiationSuccessful, negotationFailed, nop
}
