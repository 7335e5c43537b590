// Stand-in for the lights themselves (the simulated mesh of devices): how a device family answers commands.
package mesh;

/** One device family's commands; StandInMesh.HANDLERS asks each in turn until one takes the command. */
public interface OpcodeHandler {
    /** Applies a command that reached d (opcode 0..255); true if it was this handler's. */
    boolean handle(Device d, int opcode, byte[] params, Replies out);
}
