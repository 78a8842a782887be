/*
 * Mutable record of six int rule fields, with a multi-line text dump, a field-by-field equality
 * test and a field copy. equalsRule does not override equals or hashCode, so collections still
 * compare rules by identity.
 */
package galmerio;

public class TimeRule
{
        public int type;
        public int dayMask;
        public int startTimeMins;
        public int stopTimeMins;
        public int durationMins;
        public int threshold;


        public String toString()
        {
            // getClass().getName() makes a subclass print its own class name.
            final StringBuilder sb = new StringBuilder(getClass().getName() + " with: ");
            sb
                .append("\n\t\ttype = " + type)
                .append("\n\t\tdayMask = " + dayMask)
                .append("\n\t\tstartTimeMins = " + startTimeMins)
                .append("\n\t\tstopTimeMins = " + stopTimeMins)
                .append("\n\t\tdurationMins = " + durationMins)
                .append("\n\t\tthreshold = " + threshold);

            return sb.toString();
        }

        /**
         * True only when all six fields match; a null argument throws NullPointerException.
         */
        public boolean equalsRule(TimeRule rueTest)
        {
            return (
                    (type == rueTest.type) &&
                    (dayMask == rueTest.dayMask) &&
                    (startTimeMins == rueTest.startTimeMins) &&
                    (stopTimeMins == rueTest.stopTimeMins) &&
                    (durationMins == rueTest.durationMins) &&
                    (threshold == rueTest.threshold)
               );
        }

        /**
         * Copies all six fields, so afterwards equalsRule with the same argument returns true.
         */
        public void copyFrom(TimeRule rueFrom)
        {
           type = rueFrom.type;
           dayMask = rueFrom.dayMask;
           startTimeMins = rueFrom.startTimeMins;
           stopTimeMins = rueFrom.stopTimeMins;
           durationMins = rueFrom.durationMins;
           threshold = rueFrom.threshold;
        }
}
