package kd.bos.olap.dataSources;

/**
 * Stand-in of the host's base of cube commands: what an {@link OlapCommand} runs (a select, a
 * save, a computation or a batch of computations).
 */
public abstract class CommandInfo {
}
