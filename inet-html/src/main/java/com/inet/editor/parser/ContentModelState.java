/*
 * Tracks a position inside a DTD content model while a parser feeds it tokens. advance returns the
 * state that follows a token, or null when the token is not allowed here. terminate tells whether
 * the input may end at this point. Each state is linked through next to the states that resume
 * once its own model is done, so entering a group builds a state for one child whose continuation
 * is a state for the outer group. First sets of '|' and '&' groups are computed once and shared by
 * all instances through a static concurrent map.
 */
package com.inet.editor.parser;

import java.util.HashSet;
import java.util.Map;
import java.util.Set;
import java.util.concurrent.ConcurrentHashMap;

import javax.swing.text.html.parser.ContentModel;
import javax.swing.text.html.parser.Element;

/**
 * State of a ContentModel built from a DTD element. The next chain holds the states
 * that follow once this one is complete.
 */
class ContentModelState {
    /**
     * Holds immutable sets built by firstElements, so concurrent lookups from several parser runs
     * can share one entry per group.
     */
    private static final Map<ContentModel, Set<Element>> FIRST_ELEMENTS = new ConcurrentHashMap<>();

    ContentModel model;
    /**
     * The meaning depends on model.type: for ',' it is the index of the current child, for '+' the
     * number of repetitions seen so far, and for '&' a bit mask in which bit i marks child i as
     * already matched.
     */
    long value;

    ContentModelState next;

    public ContentModelState(ContentModel model) {
        this(model, null, 0);
    }

    ContentModelState(Object content, ContentModelState next) {
        this(content, next, 0);
    }

    ContentModelState(Object content, ContentModelState next, long value) {
        this.model = (ContentModel)content;
        this.next = next;
        this.value = value;
    }

    public ContentModel getModel() {
        ContentModel m = model;
        // Walks value steps along the model's next chain; with value 2 the result is
        // model.next.next, and a chain that is too short yields null.
        for(int i = 0 ; i < value ; i++) {
            if (m.next == null) {
                return null;
            }
            m = m.next;
        }
        return m;
    }

    public boolean terminate() {
        switch (model.type) {
        case '?':
        case '*':
            // Optional and repeated models may stop at any time, so the answer depends only on the
            // continuation chain.
            return (next==null) ? true : next.terminate();

        case '+':
            // A '+' group may end once it matched at least once or when its content can be empty.
            if (value != 0 ||  model.empty()) {
                return (next==null) ? true : next.terminate();
            }
            return false;

        case ',': {
            ContentModel m = (ContentModel)model.content;
            // Skips the children already consumed; for (a, b?, c?) with value 1, b and c are both
            // empty-capable, m runs off the end and the continuation decides.
            for(int i = 0; i < value; i++)
                m = m.next;

            while (m != null && m.empty()) {
                m = m.next;
            }
            return (m == null) ? (next == null ? true : next.terminate()) : false;
        }
        case '|': {
            for(ContentModel m = (ContentModel)model.content;
                m != null ; m = m.next) {
                if (m.empty()) {
                    return (next==null) ? true : next.terminate();
                }
            }
            return false;
        }
        case '&': {
            ContentModel m = (ContentModel)model.content;
            for(int i = 0 ; m != null ; m = m.next, i++) {
                // Every child whose bit is still clear must be able to match nothing for the group
                // to end.
                if ((value & (1L << i)) == 0 && !m.empty()) {
                    return false;
                }
            }
            return (next == null) ? true : next.terminate();
        }
        }
        return false;
    }

    /**
     * Gives the one element that must come next, or null when the model allows a choice or nothing
     * is required.
     */
    public Element first() {
        switch (model.type) {
        case '*':
        case '?':
        case '|':
        case '&':
            return null;

        case '+':
            return model.first();

        case ',': {
            ContentModel m = (ContentModel)model.content;
            for(int i = 0; i < value; i++)
                m = m.next;
            return m.first();
        }
        }
        return model.first();
    }

    /**
     * Determine if the given content model has the given element in its
     * first set.
     */
    static boolean first(ContentModel model, Object token) {
        switch (model.type) {
        case '*':
        case '?':
        case '+':
            return first((ContentModel)model.content, token);

        case ',': {
            for(ContentModel m = (ContentModel)model.content;
                m != null ; m = m.next) {
                // A child that can be empty lets the token match a later child, so scanning stops
                // at the first child that cannot be skipped.
                if (first(m, token)) {
                    return true;
                }
                if (!m.empty()) {
                    return false;
                }
            }
            return false;
        }
        case '|':
        case '&':
            // The first set of a choice or unordered group spans its whole subtree, so it is
            // computed only once per model.
            return FIRST_ELEMENTS.computeIfAbsent(model, ContentModelState::firstElements).contains(token);
        }
        return model.content == token;
    }

    private static Set<Element> firstElements(ContentModel model) {
        Set<Element> elements = new HashSet<>();
        addFirstElements(model, elements);
        return Set.copyOf(elements);
    }

    private static void addFirstElements(ContentModel model, Set<Element> elements) {
        switch (model.type) {
        case '*':
        case '?':
        case '+':
            addFirstElements((ContentModel)model.content, elements);
            break;

        case ',':
            for(ContentModel m = (ContentModel)model.content;
                m != null ; m = m.next) {
                addFirstElements(m, elements);
                if (!m.empty()) {
                    break;
                }
            }
            break;
        case '|':
        case '&':
            for(ContentModel m = (ContentModel)model.content;
                m != null ; m = m.next) {
                addFirstElements(m, elements);
            }
            break;
        default:
            // Only leaves whose content is an Element add to the set.
            if (model.content instanceof Element) {
                elements.add((Element)model.content);
            }
            break;
        }
    }

    /**
     * Descends into the child that accepts the token, pushing a continuation state for the
     * enclosing group, until a leaf matches and its continuation is returned.
     */
    public ContentModelState advance(Object token) {
        switch (model.type) {
        case '&': {
            ContentModel m = (ContentModel)model.content;
            boolean complete = true;
            for(int i = 0; m != null; m = m.next, i++) {
                if ((value & (1L << i)) == 0) {
                    if (first(m, token)) {
                        ContentModelState state =
                            new ContentModelState(m, new ContentModelState(model, next, value | (1L << i)));
                        return state.advance(token);
                    }
                    if (!m.empty()) {
                        complete = false;
                    }
                }
            }
            // When all unmatched children are optional, the token may belong to whatever follows
            // the group.
            if (complete) {
                return (next != null) ? next.advance(token) : null;
            }
            break;
        }
        case '|': {
            for(ContentModel m = (ContentModel)model.content;
                m != null ; m = m.next) {
                if (first(m, token)) {
                    ContentModelState state =
                        new ContentModelState(m, next);
                    return state.advance(token);
                }
            }
            break;
        }
        case '*':
            if (first(model, token)) {
                ContentModelState state =
                    new ContentModelState(model.content, this);
                return state.advance(token);
            }
            return next != null ? next.advance(token) : null;

        case '?':
            if (first(model, token)) {
                ContentModelState state =
                    new ContentModelState(model.content, next);
                return state.advance(token);
            }
            return next != null ? next.advance(token) : null;

        case '+':
            if (first(model, token)) {
                ContentModelState state =
                    new ContentModelState(model.content,
                        new ContentModelState(model, next, value + 1));
                return state.advance(token);
            }
            // Before any repetition a token outside the first set is rejected.
            return (value != 0) ? ((next!=null) ? next.advance(token) : null) : null;

        case ',' : {
            ContentModel m = (ContentModel)model.content;
            for(int i = 0; i < value; i++)
                m = m.next;

            // An empty-capable child is entered even without a first-set match, so its own advance
            // can pass the token on to the next child.
            if (first(m, token) || m.empty()) {
                if (m.next == null) {
                    // For the last child the outer sequence is finished, so its continuation is
                    // used directly.
                    return new ContentModelState(m, next).advance(token);
                } else {
                    return new ContentModelState(m,
                        new ContentModelState(model, next, value+1))
                        .advance(token);
                }
            }
            break;
        }
        default:
            if (model.content == token) {
                if (next != null) {
                    return next;
                }
                // With no continuation left, a matched element with its own content model starts a
                // fresh state for that model.
                if (token instanceof Element && ((Element)token).content != null) {
                    return new ContentModelState(((Element)token).content);
                }
                return next;
            }
        }
        // Reached when no branch accepts the token.
        return null;
    }
}
