package com.quanoria.app.uv.downloader.support.message;

/**
 * A command or data message: the name, the transaction id (0 for none), the command object or
 * first value, and the arguments (one value or an Object[]).
 */
public final class MethodCall {

    public final String name;

    public final int transactionId;

    public final Object target;

    public final Object arguments;

    public MethodCall(final String name, final Object target, final Object arguments) {
        this(0, name, target, arguments);
    }

    public MethodCall(final int transactionId, final String name, final Object target, final Object arguments) {
        this.transactionId = transactionId;
        this.name = name;
        this.target = target;
        this.arguments = arguments;
    }
}
