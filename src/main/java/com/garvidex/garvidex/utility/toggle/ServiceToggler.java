/*
 * Turns mobile data on or off by queuing an svc command and starting the root batch on its own
 * thread; onRootSuccess empties the queued list once su has finished.
 */
package com.garvidex.garvidex.utility.toggle;

import android.content.Context;

import java.util.ArrayList;

public class ServiceToggler extends RootExecutorBase
{
    private final ArrayList<String> commands = new ArrayList<>();
    public ServiceToggler(Context context) {
        super(context);
    }

    private void addCommand(String command) {
        commands.add(command);
    }
    private void startCommands() throws Exception {
        if (commands.isEmpty()) {
            throw new Exception("Lista comandi vuota");
        }
        super.start();
    }

    @Override
    public void onRootSuccess() {
        // Svuota la lista comandi
        commands.clear();
    }

    @Override
    protected ArrayList<String> getCommands() {
        return commands;
    }

    public void enableMobileData() throws Exception {
        // Each command already ends in a newline and a space, and runAsRoot adds another newline
        // when it writes the command.
        addCommand("svc data enable"+"\n ");
        startCommands();
    }

    public void disableMobileData() throws Exception {
        addCommand("svc data disable"+"\n ");
        startCommands();
    }
}
