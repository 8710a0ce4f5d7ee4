/*
 * Runs before each hooked call and, when the receiver is a Grails GSP output proxy writer, looks
 * for request parameter values judged suspicious inside the text being written. The writer, its
 * output stack, encoder and encoding state registry are reached by reflection through small
 * UntypedReference wrappers, using class names for the Grails 2 or Grails 3 variant picked at
 * construction. Writes through the stack's static writer, or text the writer's safe encoder will
 * still encode, are left alone. Otherwise a match is recorded as an attack and, when the rule
 * blocks, the suspicious parts are escaped and the call's arguments replaced, copying the
 * registry's encoder marks onto the new string.
 */
package io.nortevel.agent.callback;

import io.nortevel.agent.relocated.com.google.common.base.Function;
import io.nortevel.agent.relocated.com.google.common.base.Optional;
import io.nortevel.agent.relocated.com.google.common.collect.ImmutableList;
import io.nortevel.agent.relocated.com.google.common.collect.ImmutableMap;
import io.nortevel.agent.relocated.com.google.common.collect.Iterables;
import io.nortevel.agent.rule.Rule;
import io.nortevel.agent.rule.RuleExecutionContext;
import io.nortevel.agent.untyped.UntypedReference;
import io.nortevel.ecosystem.instrumentation.CallContext;

import java.lang.reflect.Method;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.regex.Pattern;

/**
 * Detects and filters XSS attacks on GSP rendering.
 *
 * <p>NB: there is a fast path when <code>write()</code> does not have enough args.</p>
 */
public class GspXSSCallback extends Callback.IgnoringSimplifiedbindingAccessorStore {

    /**
     * True only when the "debug" parameter is Boolean.TRUE; any other value, including the string
     * "true" or no entry, leaves it false.
     */
    private final boolean debug;
    private final RegexpPatterns regexpPatterns;
    private final SuspiciousParameters suspiciousParameters;
    private final GrailsClassNames grailsClassNames;

    public GspXSSCallback(Rule rule, Map<String, Object> parameters) {
        super(rule);
        this.debug = Boolean.TRUE.equals(parameters.get("debug"));
        this.regexpPatterns = new RegexpPatterns(rule);
        // The calculator shares regexpPatterns with this callback, so the pattern later reported
        // in doPre comes from the same set that flagged the values.
        this.suspiciousParameters = new SuspiciousParameters(
                new SuspiciousParameters.SuspiciousParametersCache(),
                new SuspiciousParameters.RegexpSuspiciousParamCalculator(regexpPatterns));
        // Any variant other than "grails2", including a missing one, selects the Grails 3 class
        // names.
        this.grailsClassNames = "grails2".equals(rule.getData().get("variant")) ?
                GrailsClassNames.GRAILS_2 : GrailsClassNames.GRAILS_3;
    }

    @Override
    protected boolean shouldPreRun() {
        // Pre-run is needed so doPre sees the write on entry and can swap its arguments before the
        // writer runs.
        return true;
    }

    /**
     * Fully qualified class names per Grails generation; every reflective wrapper below checks or
     * loads its target by these strings, so one callback serves either layout.
     */
    private enum GrailsClassNames {
        GRAILS_3 {{
                this.writerOfInterest = "org.grails.taglib.encoder.OutputEncodingStack$OutputProxyWriter";
                this.encoder = "org.grails.encoder.Encoder";
                this.encodingStack = "org.grails.taglib.encoder.OutputEncodingStack";
                this.encodingState = "org.grails.encoder.EncodingState";
                this.encodingStateRegistry = "org.grails.encoder.EncodingStateRegistry";
                this.defaultEncodingStateRegistry = "org.grails.encoder.DefaultEncodingStateRegistry";
        }},
        GRAILS_2 {{
                this.writerOfInterest = "org.codehaus.groovy.grails.web.pages.GroovyPageOutputStack$GroovyPageProxyWriter";
                this.encoder = "org.codehaus.groovy.grails.support.encoding.Encoder";
                this.encodingStack = "org.codehaus.groovy.grails.web.pages.GroovyPageOutputStack";
                this.encodingState = "org.codehaus.groovy.grails.support.encoding.EncodingState";
                this.encodingStateRegistry = "org.codehaus.groovy.grails.support.encoding.EncodingStateRegistry";
                this.defaultEncodingStateRegistry = "org.codehaus.groovy.grails.support.encoding.DefaultEncodingStateRegistry";
        }};

        String writerOfInterest;
        String encoder;
        String encodingStack;
        String encodingState;
        String encodingStateRegistry;
        String defaultEncodingStateRegistry;
    }

    @Override
    protected Map<String, Object> doPre(RuleExecutionContext executionCtx,
            CallContext.Enter callCtx) {
        // Cheapest check first, so calls on any other receiver exit before parameter analysis or
        // reflection.
        if (!UntypedReference.isInstanceOf(callCtx.getThis(), this.grailsClassNames.writerOfInterest)) {
            return NO_ACTION;
        }

        SuspiciousParameters.SuspiciousParametersSet suspiciousParamValues =
                this.suspiciousParameters.getSuspiciousParamValues(executionCtx);
        // With no suspicious values nothing can match the payload, so the reflective work below is
        // skipped.
        if (suspiciousParamValues.isEmpty()) {
            return NO_ACTION;
        }

        Optional<WriteArguments> writeArguments = WriteArguments.createFrom(callCtx);
        if (!writeArguments.isPresent()) {
            return NO_ACTION;
        }

        UntypedOutputProxyWriter thiz = new UntypedOutputProxyWriter(callCtx.getThis());

        UntypedOutputEncodingStack outputStack = thiz.getOutputStack();
        if (outputStack.isStaticWriter(thiz)) {
            return NO_ACTION;
        }

        UntypedEncoder encoder = thiz.getEncoder();
        // Defaults for a first argument that is not a CharSequence (a char[]): no encoding state
        // is looked up, shouldEncode stays true, and only the encoder's safe flag decides below.
        UntypedEncodingState encodingState = null;
        boolean shouldEncode = true;
        if (callCtx.getArguments().length >= 1 && callCtx.argumentAt(0) instanceof CharSequence) {
            CharSequence seq = (CharSequence) callCtx.argumentAt(0);
            // The registry gives the encoding state recorded for this exact sequence; Grails' own
            // shouldEncodeWith then decides whether the writer's encoder should still run on it.
            encodingState = outputStack.getEncodingStateRegistry().getEncodingStateFor(seq);
            shouldEncode = UntypedDefaultEncodingStateRegistry
                    .shouldEncodeWith(this.grailsClassNames, encoder, encodingState);
        }

        // A safe encoder that will still run needs no intervention; a null encoder always falls
        // through to the payload scan.
        if (encoder != null && encoder.isSafe() && shouldEncode) {
            return NO_ACTION;
        }

        // For the bounded forms only the written slice is scanned, e.g. write("abcdef", 2, 3)
        // scans "cde".
        String strArgument = writeArguments.get().convertToString();
        Set<String> suspiciousParametersInArgument =
                suspiciousParamValues.subsetOfParamsIncludedIn(strArgument);
        if (suspiciousParametersInArgument.isEmpty()) {
            return NO_ACTION;
        }

        // Only the first value the set's iterator yields is used to pick the reported pattern.
        Optional<Pattern> pattern = regexpPatterns
                .findMatchingPattern(suspiciousParametersInArgument.iterator().next());
        recordAttack(executionCtx, ImmutableMap.<String, Object>of(
                "found", pattern.get().toString(),
                "payload", strArgument
        ));

        // When the rule does not block, the attack is only recorded and the write goes ahead
        // unchanged.
        if (this.rule.block) {
            String newString = SuspiciousParameters.escapeContainedSuspiciousParams(
                    suspiciousParametersInArgument, strArgument,
                    SuspiciousParameters.HtmlEscaperFunction.INSTANCE);
            // The prefix is added after escaping, so it is not escaped itself, and it is part of
            // the string whose encoder marks are mirrored below.
            if (this.debug) {
                newString = "(escaped by Nortevel) " + newString;
            }

            // Makes the registry report for the new string the same encoders it reported for the
            // original, so Grails treats both alike.
            if (encodingState != null) {
                mirrorEncodingState(outputStack.getEncodingStateRegistry(), newString, encodingState);
            }

            // The replacement keeps the shape of the original call; bounded forms get new bounds
            // because escaping changes the length.
            return changeArgsAction(writeArguments.get().newArgumentsForNewString(newString));
        }

        return NO_ACTION;
    }

    /**
     * Registers the new string once per encoder of the original state; an empty or missing encoder
     * set registers nothing.
     */
    private void mirrorEncodingState(UntypedEncodingStateRegistry encodingStateRegistry,
            String newString, UntypedEncodingState encodingState) {
        for (UntypedEncoder encoder : encodingState.getEncoders()) {
            encodingStateRegistry.registerEncodedWith(encoder, newString);
        }
    }

    /**
     * Normalizes the four write overloads: convertToString gives the text to scan and
     * newArgumentsForNewString builds an argument list of the same shape around a replacement.
     */
    private static abstract class WriteArguments {
        static class StringWriteArguments extends WriteArguments {
            private final String string;

            StringWriteArguments(String string) {
                this.string = string;
            }

            @Override
            String convertToString() {
                return string;
            }

            @Override
            List<Object> newArgumentsForNewString(String newString) {
                return ImmutableList.<Object>of(newString);
            }
        }

        static class StringWithBoundsWriteArguments extends WriteArguments {
            private final String string;
            private final int start;
            private final int len;

            StringWithBoundsWriteArguments(String string, int start, int len) {
                this.string = string;
                this.start = start;
                this.len = len;
            }

            @Override
            String convertToString() {
                // Bounds are (start, length), so ("hello", 1, 3) gives "ell"; bounds outside the
                // string throw StringIndexOutOfBoundsException here.
                return string.substring(start, start + len);
            }

            @Override
            List<Object> newArgumentsForNewString(String newString) {
                // The whole replacement is written, e.g. "a&lt;b" becomes ("a&lt;b", 0, 6).
                return ImmutableList.<Object>of(newString, 0, newString.length());
            }
        }

        static class CharArrayWriteArguments extends WriteArguments {
            private final char[] charArray;

            CharArrayWriteArguments(char[] charArray) {
                this.charArray = charArray;
            }

            @Override
            String convertToString() {
                return new String(charArray);
            }

            @Override
            List<Object> newArgumentsForNewString(String newString) {
                // toCharArray yields a fresh array, so the caller's original array is not
                // modified.
                return ImmutableList.<Object>of(newString.toCharArray());
            }
        }

        static class CharArrayWithBoundsArguments extends WriteArguments {
            private final char[] charArray;
            private final int start;
            private final int len;

            CharArrayWithBoundsArguments(char[] charArray, int start, int len) {
                this.charArray = charArray;
                this.start = start;
                this.len = len;
            }

            @Override
            String convertToString() {
                // Same (offset, count) meaning as the String case, e.g. ['x','y','z'], 1, 2 gives
                // "yz".
                return new String(charArray, start, len);
            }

            @Override
            List<Object> newArgumentsForNewString(String newString) {
                return ImmutableList.<Object>of(newString.toCharArray(), 0, newString.length());
            }
        }

        abstract String convertToString();
        abstract List<Object> newArgumentsForNewString(String newString);

        static Optional<WriteArguments> createFrom(CallContext.Enter enter) {
            WriteArguments ret;
            int numArgs = enter.getArguments().length;
            // Accepted shapes are one argument, or three with Integer second and third arguments;
            // any other count, or non-Integer bounds, yields absent.
            if ((numArgs != 1
                    && numArgs != 3)
                    || (numArgs == 3
                        && (!(enter.argumentAt(1) instanceof Integer)
                            || !(enter.argumentAt(2) instanceof Integer)))) {
                return Optional.absent();
            }

            Object firstArg = enter.argumentAt(0);
            if (firstArg instanceof char[]) {
                if (numArgs == 1) {
                    ret = new CharArrayWriteArguments((char[]) firstArg);
                } else {
                    ret = new CharArrayWithBoundsArguments((char[]) firstArg,
                            (Integer) enter.argumentAt(1), (Integer) enter.argumentAt(2));
                }
            } else if (firstArg instanceof String) {
                if (numArgs == 1) {
                    ret = new StringWriteArguments((String) firstArg);
                } else {
                    ret = new StringWithBoundsWriteArguments((String) firstArg,
                            (Integer) enter.argumentAt(1), (Integer) enter.argumentAt(2));
                }
            } else {
                // Any other first argument, such as an Integer for write(int) or null, is not
                // handled.
                return Optional.absent();
            }

            return Optional.of(ret);
        }
    }

    // ===== Reflexive access to encoding / writer methods =====

    private class UntypedOutputProxyWriter extends UntypedReference {
        public UntypedOutputProxyWriter(Object object) {
            // The wrappers are inner classes so they read the enclosing callback's
            // grailsClassNames.
            super(object, grailsClassNames.writerOfInterest);
        }
        public UntypedOutputEncodingStack getOutputStack() {
            return new UntypedOutputEncodingStack(getProperty("outputStack"));
        }
        public UntypedEncoder getEncoder() {
            Object encoder = getProperty("encoder");
            if (encoder == null) {
                return null;
            }
            return new UntypedEncoder(encoder);
        }
    }

    private class UntypedOutputEncodingStack extends UntypedReference {
        public UntypedOutputEncodingStack(Object object) {
            super(object, grailsClassNames.encodingStack);
        }
        boolean isStaticWriter(UntypedOutputProxyWriter writer) {
            // Identity comparison against the stack's staticWriter property, not equals.
            return writer.unwrap() == getProperty("staticWriter");
        }
        UntypedEncodingStateRegistry getEncodingStateRegistry() {
            // The registry is read from a private field rather than through a property accessor.
            return new UntypedEncodingStateRegistry(getPrivateField("encodingStateRegistry", Object.class));
        }
    }

    private class UntypedEncoder extends UntypedReference {
        public UntypedEncoder(Object object) {
            super(object, grailsClassNames.encoder);
        }
        public boolean isSafe() {
            return getProperty("safe", Boolean.class);
        }
    }

    /**
     * Parameter types used to look up getEncodingStateFor(CharSequence) reflectively.
     */
    private static final Class<?>[] GET_ENCODING_STATE_FOR_ARG_TYPES = { CharSequence.class };

    private class UntypedEncodingStateRegistry extends UntypedReference {
        public UntypedEncodingStateRegistry(Object object) {
            super(object, grailsClassNames.encodingStateRegistry);
        }
        UntypedEncodingState getEncodingStateFor(CharSequence string) {
            Object ret = invokeMethod("getEncodingStateFor", GET_ENCODING_STATE_FOR_ARG_TYPES, string);
            return new UntypedEncodingState(ret);
        }
        void registerEncodedWith(UntypedEncoder encoder, CharSequence escaped) {
            // The Encoder type is resolved by name so the lookup matches
            // registerEncodedWith(Encoder, CharSequence).
            Class<?> encoderClass = classFromObjectCl(encoder, grailsClassNames.encoder);
            invokeMethod("registerEncodedWith", new Class<?>[]{encoderClass, CharSequence.class},
                    encoder.unwrap(), escaped);
        }
    }

    private class UntypedEncodingState extends UntypedReference {
        public UntypedEncodingState(Object object) {
            super(object, grailsClassNames.encodingState);
        }
        Iterable<UntypedEncoder> getEncoders() {
            // A null set gives an empty list, so mirroring registers nothing.
            Set<Object> origSet = getProperty("encoders", Set.class);
            if (origSet == null) {
                return ImmutableList.of();
            } else {
                // A lazy view: each UntypedEncoder wrapper is created only as the set is iterated.
                return Iterables.transform(origSet,
                        new Function<Object, UntypedEncoder>() {
                            @Override
                            public UntypedEncoder apply(Object input) {
                                return new UntypedEncoder(input);
                            }
                });
            }
        }
    }

    private static class UntypedDefaultEncodingStateRegistry extends UntypedReference {

        /**
         * Never instantiated; only the static shouldEncodeWith is used, and the constructor throws
         * if reached.
         */
        private UntypedDefaultEncodingStateRegistry() {
            super(null);
            throw new RuntimeException("Can never be called");
        }

        static boolean shouldEncodeWith(GrailsClassNames grailsClassNames,
                UntypedEncoder encoderToApply, UntypedEncodingState currentEncodingState) {
            try {
                // The Grails classes are loaded through the encoder object's class loader; a null
                // encoder throws here and ends in the catch with false.
                ClassLoader classLoader = encoderToApply.unwrap().getClass().getClassLoader();
                Class<?> clazz = classLoader.loadClass(grailsClassNames.defaultEncodingStateRegistry);
                Class<?> classEncoder = classLoader.loadClass(grailsClassNames.encoder);
                Class<?> classEncodingState = classLoader.loadClass(grailsClassNames.encodingState);
                // shouldEncodeWith is static, hence the null target in invoke below.
                Method shouldEncodeWith = clazz.getMethod(
                        "shouldEncodeWith", classEncoder, classEncodingState);
                return (Boolean) shouldEncodeWith.invoke(null, encoderToApply.unwrap(),
                        currentEncodingState.unwrap());
            } catch (Exception e) {
                // Any reflective failure yields false, so doPre does not skip on the safe-encoder
                // check and scans the payload.
                handleException(e);
                return false;
            }
        }
    }
}
