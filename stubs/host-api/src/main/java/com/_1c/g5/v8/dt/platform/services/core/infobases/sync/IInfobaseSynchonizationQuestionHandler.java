/*
 * STAND-IN for the host IDE's API (the 1C IDE is not available here): the handler of the questions
 * the IDE asks while it synchronizes an infobase, with the two nested types the plug-in names.
 * Handlers are registered as OSGi services of this type; InfobaseSynchronizer asks them.
 */
package com._1c.g5.v8.dt.platform.services.core.infobases.sync;

import java.util.List;
import java.util.Optional;

/** Answers a question raised during infobase synchronization, or leaves it to others. */
public interface IInfobaseSynchonizationQuestionHandler {

    /** The question being asked: its text and the answers offered, each with a code. */
    interface IInfobaseSynchonizationQuestionContext {
        String getMessage();

        List<String> getAnswers();

        List<String> getAnswerCodes();

        /** The code of the answer taken when no handler answers. */
        String getDefaultAnswerCode();

        /** The answer with this code. */
        InfobaseSynchonizationQuestionAnswer answer(String code);
    }

    /** The answer chosen for a question. */
    interface InfobaseSynchonizationQuestionAnswer {
        String getCode();
    }

    Optional<InfobaseSynchonizationQuestionAnswer> handleQuestion(IInfobaseSynchonizationQuestionContext context);
}
