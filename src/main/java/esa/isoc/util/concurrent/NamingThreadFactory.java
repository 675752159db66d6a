/*
 * Lets a delegate factory create each thread, then renames it prefix-n, with n counting up from 1
 * across all threads this factory makes.
 */
package esa.isoc.util.concurrent;

import java.util.concurrent.Executors;
import java.util.concurrent.ThreadFactory;
import java.util.concurrent.atomic.AtomicInteger;

/**
 * Names the threads of a delegate factory prefix-1, prefix-2, ...
 */
public class NamingThreadFactory implements ThreadFactory {

	private final String prefix;
	private final ThreadFactory delegate;
	private final AtomicInteger count = new AtomicInteger();

	public NamingThreadFactory(String prefix) {
		this(prefix, Executors.defaultThreadFactory());
	}

	public NamingThreadFactory(String prefix, ThreadFactory delegate) {
		this.prefix = prefix;
		this.delegate = delegate;
	}

	public Thread newThread(Runnable r) {
		Thread t = delegate.newThread(r);
		// incrementAndGet returns 1 on the first call and is atomic, so threads created at the
		// same time still get distinct numbers.
		t.setName(prefix + "-" + count.incrementAndGet());
		return t;
	}
}
