/*
 * Runs a batch of shell commands through su away from the caller's thread. A subclass supplies the
 * batch through getCommands and a follow-up step through onRootSuccess. start wraps this object in
 * a RootRunnable on a new Thread, whose run calls execute and so runAsRoot. runAsRoot writes each
 * command to the su process's input, then exit, waits for the process to end, logs the outcome and
 * calls onRootSuccess. Each exception is caught and logged through AppLogger.
 */
package com.garvidex.garvidex.utility.toggle;

import android.content.Context;

import com.garvidex.garvidex.utility.AppLogger;

import java.io.DataOutputStream;
import java.io.IOException;
import java.util.ArrayList;

abstract class RootExecutorBase {
    private final Context context;
    RootExecutorBase(Context context){this.context=context;}

    private void runAsRoot(){
        try {
            //Controllo se ho dei comandi da eseguire altrimenti esco
            final ArrayList<String> commands = getCommands();
            // A null or empty batch returns before su is started, so onRootSuccess is not called
            // either.
            if (null == commands || commands.size() <= 0) {
                return;
            }

            Process suProcess;

            suProcess = Runtime.getRuntime().exec("su");

            DataOutputStream os = new DataOutputStream(suProcess.getOutputStream());

            // Esecuzione comandi di root
            for (String currCommand : commands)
            {
                os.writeBytes(currCommand + "\n");
                os.flush();
            }

            // exit ends the su shell after the batch; waitFor below returns only once the process
            // has ended.
            os.writeBytes("exit\n");
            os.flush();

            try
            {
                final int suProcessRetval = suProcess.waitFor();
                // Only an exit status of 255 is logged as denied; any other value is logged as
                // granted.
                if (255 != suProcessRetval)
                {
                    AppLogger.logInfo(context,"ExecuteAsRootBase","Root access granted");
                }
                else
                {
                    AppLogger.logInfo(context,"ExecuteAsRootBase","Root access denied");
                }
            }
            catch (Exception ex)
            {
                AppLogger.logInfo(context,"ExecuteAsRootBase","Error executing root action "+ex.getMessage());
            }

            // Reached after the wait whatever the exit status, and even when waitFor threw;
            // skipped when exec or a write throws, because those jump to the outer catches.
            onRootSuccess();

        }
        catch (IOException ex)
        {
            AppLogger.logInfo(context,"ExecuteAsRootBase","Can't get root access "+ex.getMessage());
        }
        catch (SecurityException ex)
        {
            AppLogger.logInfo(context,"ExecuteAsRootBase","Can't get root access "+ex.getMessage());
        }
        catch (Exception ex)
        {
            AppLogger.logInfo(context,"ExecuteAsRootBase","Error executing internal operation "+ex.getMessage());
        }
    }

    protected abstract void onRootSuccess();
    /**
     * Returns at once: getCommands is read later, on the new thread.
     */
    final void start() {
        final RootRunnable runner = new RootRunnable(this);
        new Thread(runner).start();
    }
    protected abstract ArrayList<String> getCommands();

    public void execute() {
        runAsRoot();
    }
}
