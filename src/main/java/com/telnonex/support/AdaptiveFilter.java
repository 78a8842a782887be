/*
 * Recursive linear filter run one sample at a time: each output is the feedforward coefficients
 * applied to recent inputs, minus the feedback coefficients from the second on applied to recent
 * outputs. All coefficients are divided by the first feedback coefficient. Past inputs and outputs
 * live in two SampleWindows; the public coefficient constructor leaves them unprimed, so the first
 * filter call fills both with that first sample.
 */
package com.telnonex.support;

public class AdaptiveFilter {

    private SampleWindow inputLine;
    private double[] feedbackCoeffs;
    private SampleWindow outputLine;
    private double[] feedforwardCoeffs;
    private boolean inputPrimed;
    private boolean outputPrimed;

    void initialize(double[] feedforward, double[] feedback) {
        this.allocate(feedforward, feedback, -1, -1);
    }

    void allocate(double[] feedforward, double[] feedback, int inputLen, int outputLen) {
        if (inputLen <= 0) {
            inputLen = feedforward.length;
        }
        if (outputLen <= 0) {
            outputLen = feedback.length;
        }
        int na = feedback.length;
        int nb = feedforward.length;
        this.feedbackCoeffs = new double[feedback.length];
        this.feedforwardCoeffs = new double[feedforward.length];
        // feedback must be non-empty with feedback[0] non-zero; feedforward {2, 2} and feedback
        // {2, −1} become {1, 1} and {1, −0.5}, so y = x + previous x + 0.5 × previous y.
        final double gain = feedback[0];
        for (int i = 0; i < na; i++) {
            this.feedbackCoeffs[i] = feedback[i] / gain;
        }
        for (int k = 0; k < nb; k++) {
            this.feedforwardCoeffs[k] = feedforward[k] / gain;
        }
        this.inputLine = new SampleWindow(inputLen);
        this.outputLine = new SampleWindow(outputLen);
        this.primeBoth(0);
    }

    public AdaptiveFilter() {
    }

    public AdaptiveFilter(double[] feedforward, double[] feedback) {
        this.initialize(feedforward, feedback);
        // initialize primed both windows with zeros; clearing the flags defers priming to the
        // first sample.
        this.outputPrimed = false;
        this.inputPrimed = this.outputPrimed;
    }

    void primeBoth(double value) {
        this.inputLine.fill(value);
        this.outputLine.fill(value);
        this.inputPrimed = true;
        this.outputPrimed = true;
    }

    void primeInput(double value) {
        this.inputLine.fill(value);
        this.inputPrimed = true;
    }

    void primeOutput(double value) {
        this.outputLine.fill(value);
        this.outputPrimed = true;
    }

    public double filter(double input) {
        double y;
        if (!this.inputPrimed) {
            this.primeInput(input);
        }
        if (!this.outputPrimed) {
            this.primeOutput(input);
        }
        this.inputLine.add(input);
        double acc = 0.0;
        int nb = this.feedforwardCoeffs.length;
        for (int k = 0; k < nb; ++k) {
            acc += this.feedforwardCoeffs[k] * this.inputLine.sampleAt(-k);
        }
        double feedback = 0.0;
        int na = this.feedbackCoeffs.length;
        // Starts at 1 because the first coefficient, 1 after scaling, belongs to the output being
        // computed.
        for (int i = 1; i < na; ++i) {
            feedback += this.feedbackCoeffs[i] * this.outputLine.sampleAt(1 - i);
        }
        y = acc - feedback;
        // Stored only after the sums, so the next call's feedback loop sees it as the latest
        // output.
        this.outputLine.add(y);
        return y;
    }
}
