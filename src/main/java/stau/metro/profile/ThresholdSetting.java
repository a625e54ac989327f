package stau.metro.profile;

/**
 * What an edited threshold does with the default level.
 */
public sealed interface ThresholdSetting {

    /** The shipped default stands in for the setting. */
    ThresholdSetting INHERIT = new Inherit();
    /** The threshold is switched off. */
    ThresholdSetting OFF = new Off();

    /** The shipped default stands in for the setting. */
    record Inherit() implements ThresholdSetting {
    }

    /** An own threshold value. */
    record Custom(double value) implements ThresholdSetting {
    }

    /** The threshold is switched off. */
    record Off() implements ThresholdSetting {
    }
}
