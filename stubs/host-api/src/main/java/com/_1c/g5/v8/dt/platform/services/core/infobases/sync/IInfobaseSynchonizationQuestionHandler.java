/*
 * STAND-IN for the host IDE's API (the 1C IDE is not available here): the handler of the questions
 * the IDE asks while it synchronizes an infobase, with the two nested types the plug-in names.
 * Only what the plug-in uses is declared.
 */
package com._1c.g5.v8.dt.platform.services.core.infobases.sync;

import java.util.Optional;

/** Answers a question raised during infobase synchronization, or leaves it to others. */
public interface IInfobaseSynchonizationQuestionHandler {

    /** The question being asked. */
    interface IInfobaseSynchonizationQuestionContext {
    }

    /** The answer chosen for a question. */
    interface InfobaseSynchonizationQuestionAnswer {
    }

    Optional<InfobaseSynchonizationQuestionAnswer> handleQuestion(IInfobaseSynchonizationQuestionContext context);
}
