package com.melnotec.ejb.runtime;

/** A generated client interceptor (the code generator is not part of this server). */
public interface CIBase {
}
