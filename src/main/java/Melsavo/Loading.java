package Melsavo;

/**
 * The type of TextReader's loading field; nothing calls a member of it.
 */
public class Loading {
}
