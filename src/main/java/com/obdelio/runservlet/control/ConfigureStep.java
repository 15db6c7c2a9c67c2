package com.obdelio.runservlet.control;

import com.obdelio.guiutil.Alert;

import java.awt.Component;

/**
 * A step is shown either as a wizard form or as console prompts. Ids must be unique within the
 * array, since lookups return the first match.
 */
abstract
public class ConfigureStep {
    public final App app;
    public final String id;

    public final Configuration configuration;
    protected ConfigureStep[] configureSteps;
    protected Component dialogParent;

    protected ConfigureStep(App app, String id, Configuration config) {
        this.app = app;
        this.id = id;

        this.configuration = config;
    }

    public void setConfigureSteps(ConfigureStep[] steps) {
        this.configureSteps = steps;
    }

    public ConfigureStep[] getConfigureSteps() {
        return configureSteps;
    }

    protected String followingStepId() {
        return followingStepId(this.id);
    }
    
    protected String followingStepId(String stepId) {
        return followingId(configureSteps, stepId);
    }

    abstract public Component createForm();

    abstract public void fillForm();

    // Return the step to be configured once the current step is completed. ""
    // if this is the last step.
    abstract public String nextStep();

    //--------------------------------------------------------------------------

    // Prompts the user on the console and returns the id of the next step.
    // Return null to quit.
    abstract public String promptUser();

    // Called first with isDryRun set to true: returns a message describing
    // what this step will do, or null if there is nothing to do. Then called
    // with isDryRun set to false to actually do it.
    public String doIt(boolean isDryRun) throws Exception {
        return null;
    }

    //--------------------------------------------------------------------------

    public void setDialogParent(Component c) {
        this.dialogParent = c;
    }

    public Component getDialogParent() {
        return dialogParent;
    }
    
    protected
    String checkAnswer(String answer, ConsoleDialog.AnswerChecker checker) {
        // A null checker accepts any answer. A rejected answer is shown in an error box over the
        // dialog parent, and null is returned.
        if (checker == null) {
            return answer;
        }

        try {
            return checker.checkAnswer(answer);
        } catch (IllegalArgumentException e) {
            Alert.showError(dialogParent, e.getMessage());
            return null;
        }
    }
    
    public static final
    ConfigureStep get(ConfigureStep[] steps, String stepId) {
        return steps[indexOf(steps, stepId)];
    }

    /**
     * Linear search using equals. A null id never matches and ends in IllegalArgumentException.
     */
    public static final
    int indexOf(ConfigureStep[] steps, String stepId) {
        for (int i = 0, count = steps.length; i < count; ++i) {
            if (steps[i].id.equals(stepId)) {
                return i;
            }
        }

        throw new IllegalArgumentException("'" +
            stepId + "', unknown ConfigureStep");
    }

    /**
     * Requires setConfigureSteps to have been called. Throws IllegalArgumentException for an
     * unknown id, and ArrayIndexOutOfBoundsException when stepId is the last step.
     */
    public static final
    String followingId(ConfigureStep[] steps, String stepId) {
        int i = indexOf(steps, stepId);
        return steps[i+1].id;
    }
}
