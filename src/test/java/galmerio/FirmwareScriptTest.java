/*
 * Parses a short descriptor script with ScriptParser and checks the package version and the first
 * two commands of the current phase, in order.
 */
package galmerio;

import static org.junit.Assert.assertEquals;

import org.junit.Test;

/** The descriptor script of a firmware package, as FirmwareLoader hands it to ScriptParser. */
public class FirmwareScriptTest {

    /**
     * Holds a whole-line comment, a trailing comment after hw_ver, zero values and a dotted
     * package version, the cases the test name lists.
     */
    private static final String SCRIPT =
            "; firmware package descriptor\n"
            + "script:\n"
            + "grammar: 1\n"
            + "meta:\n"
            + "hw_ver: 0 ; first hardware\n"
            + "content: app\n"
            + "dfuFlavor: 1\n"
            + "id: band\n"
            + "pkgVer: 10.2.1\n"
            + "sequence:\n"
            + "first_phase_app: main\n"
            + "first_phase_bsl: main\n"
            + "phase: main\n"
            + "command: \"erase 0 512 4\"\n"
            + "command: \"burn app\"\n";

    @Test
    public void aScriptWithCommentsZerosAndAVersionIsParsed() throws Exception {
        Script script = new ScriptParser().parse(SCRIPT);

        assertEquals("10.2.1", script.getPackageVersion());
        // firstCommand then nextCommand walk the phase in script order, so erase comes before
        // burn.
        ScriptCommand erase = script.getCurrentPhase().firstCommand();
        assertEquals(ScriptCommand.Operation.ERASE, erase.getAction());
        assertEquals(0, erase.getArg(0).toInt());
        assertEquals(512, erase.getArg(1).toInt());
        assertEquals(ScriptCommand.Operation.BURN, script.getCurrentPhase().nextCommand().getAction());
    }
}
