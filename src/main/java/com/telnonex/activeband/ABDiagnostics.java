package com.telnonex.activeband;

/**
 * Diagnostics of a band, as taken by ABSynchronizer.diagnostics() or ABDevice.diagnostics().
 */
public interface ABDiagnostics
{
}
