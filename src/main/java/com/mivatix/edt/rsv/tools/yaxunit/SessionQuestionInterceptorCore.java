/*
 * How the interceptor answers a question of the infobase synchronization in each mode: OBSERVE
 * records it and leaves it unanswered; AUTO_TERMINATE ends the sessions the scope can end and
 * answers with the offer to end sessions and continue; ANSWER answers with the code the call asked
 * for, when the question offers it; CAPTURE records the question with all its answers and declines,
 * so the agent can repeat the call with ANSWER and a code. OFF never reaches here.
 */
package com.mivatix.edt.rsv.tools.yaxunit;

import com._1c.g5.v8.dt.platform.services.core.infobases.sync.IInfobaseSynchonizationQuestionHandler.IInfobaseSynchonizationQuestionContext;
import com._1c.g5.v8.dt.platform.services.core.infobases.sync.IInfobaseSynchonizationQuestionHandler.InfobaseSynchonizationQuestionAnswer;

import java.util.ArrayList;
import java.util.List;
import java.util.Optional;

public class SessionQuestionInterceptorCore {

    public SessionQuestionInterceptorCore() {
    }

    public Optional<InfobaseSynchonizationQuestionAnswer> handleQuestion(IInfobaseSynchonizationQuestionContext context,
            SessionQuestionInterceptor.Mode mode) {
        List<String> codes = context.getAnswerCodes();
        List<Boolean> defaults = new ArrayList<>();
        for (String code : codes) defaults.add(code.equals(context.getDefaultAnswerCode()));
        String chosen = null;
        if (mode == SessionQuestionInterceptor.Mode.AUTO_TERMINATE) {
            SessionQuestionInterceptor.relieveLockOnce();
            for (String code : codes) {
                if (code.toUpperCase().contains("TERMINATE")) chosen = code;
            }
        } else if (mode == SessionQuestionInterceptor.Mode.ANSWER && codes.contains(SessionQuestionInterceptor.desiredAnswerCode())) {
            chosen = SessionQuestionInterceptor.desiredAnswerCode();
        }
        String chosenText = chosen == null ? null : context.getAnswers().get(codes.indexOf(chosen));
        SessionQuestionInterceptor.recordQuestion(context.getMessage(), context.getAnswers(), codes, defaults, chosenText, chosen);
        return chosen == null ? Optional.empty() : Optional.of(context.answer(chosen));
    }
}
