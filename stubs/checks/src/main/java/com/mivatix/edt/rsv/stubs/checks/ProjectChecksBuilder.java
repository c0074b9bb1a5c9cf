/*
 * STAND-IN for the host IDE's project checks (the 1C IDE and its check framework are not
 * available here). An incremental project builder that checks a 1C project's files plainly:
 * every .mdo must be well-formed XML, and in every .bsl module the blocks that are opened
 * (Процедура, Функция, Если, Цикл, Попытка) must be closed in order. Each finding is a problem
 * marker with the attributes checkId and checkDescription; an unclosed block also carries a quick
 * fix (quickFix: what it does, fixText: the lines to append). A clean build removes the markers.
 */
package com.mivatix.edt.rsv.stubs.checks;

import java.io.InputStream;
import java.nio.charset.StandardCharsets;
import java.util.ArrayDeque;
import java.util.Deque;
import java.util.Locale;
import java.util.Map;
import java.util.Set;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import javax.xml.parsers.DocumentBuilderFactory;

import org.eclipse.core.resources.IFile;
import org.eclipse.core.resources.IMarker;
import org.eclipse.core.resources.IProject;
import org.eclipse.core.resources.IResource;
import org.eclipse.core.resources.IncrementalProjectBuilder;
import org.eclipse.core.runtime.CoreException;
import org.eclipse.core.runtime.IProgressMonitor;
import org.xml.sax.SAXParseException;
import org.xml.sax.helpers.DefaultHandler;

/**
 * build first drops every problem marker in the project, then, if a src folder exists, visits its
 * files, sending .mdo files to the XML parse and .bsl files to the block check, which reads each
 * line after blanking string literals, cutting // comments and skipping lines that start with | or
 * #. Opening words push their closing word on a stack; a closing word that does not match the top
 * marks that line and ends the file's check, and blocks left open give one marker at the innermost
 * block's line whose fix lists every open block's closing word, innermost first.
 */
public class ProjectChecksBuilder extends IncrementalProjectBuilder {

    private static final Pattern WORD = Pattern.compile("[\\p{L}_][\\p{L}\\p{N}_]*");
    private static final Map<String, String> BLOCKS = Map.ofEntries(
        Map.entry("процедура", "КонецПроцедуры"), Map.entry("procedure", "EndProcedure"),
        Map.entry("функция", "КонецФункции"), Map.entry("function", "EndFunction"),
        Map.entry("если", "КонецЕсли"), Map.entry("if", "EndIf"),
        Map.entry("цикл", "КонецЦикла"), Map.entry("do", "EndDo"),
        Map.entry("попытка", "КонецПопытки"), Map.entry("try", "EndTry"));

    private static final Set<String> METHOD_ENDS = Set.of("КонецПроцедуры", "КонецФункции", "EndProcedure", "EndFunction");

    @Override
    protected IProject[] build(int kind, Map<String, String> args, IProgressMonitor monitor) throws CoreException {
        IProject project = getProject();
        project.deleteMarkers(IMarker.PROBLEM, true, IResource.DEPTH_INFINITE);
        if (!project.getFolder("src").exists()) return null;
        project.getFolder("src").accept(r -> {
            if (r.getType() == IResource.FILE) {
                if ("mdo".equals(r.getFileExtension())) checkXml((IFile) r);
                if ("bsl".equals(r.getFileExtension())) checkBlocks((IFile) r);
            }
            return true;
        });
        return null;
    }

    @Override
    protected void clean(IProgressMonitor monitor) throws CoreException {
        getProject().deleteMarkers(IMarker.PROBLEM, true, IResource.DEPTH_INFINITE);
    }

    private static void checkXml(IFile file) throws CoreException {
        try (InputStream in = file.getContents(true)) {
            DocumentBuilderFactory f = DocumentBuilderFactory.newInstance();
            f.setFeature("http://apache.org/xml/features/disallow-doctype-decl", true);
            var builder = f.newDocumentBuilder();
            builder.setErrorHandler(new DefaultHandler());
            builder.parse(in);
        } catch (SAXParseException e) {
            IMarker m = marker(file, e.getLineNumber(), "Описание объекта не читается: " + e.getMessage(), "mdo-xml",
                "Файл описания объекта метаданных должен быть правильным XML");
            m.setAttribute(IMarker.SEVERITY, IMarker.SEVERITY_ERROR);
        } catch (CoreException e) {
            throw e;
        } catch (Exception e) {
            marker(file, 1, "Описание объекта не читается: " + e.getMessage(), "mdo-xml",
                "Файл описания объекта метаданных должен быть правильным XML");
        }
    }

    private static void checkBlocks(IFile file) throws CoreException {
        String text;
        try (InputStream in = file.getContents(true)) {
            text = new String(in.readAllBytes(), StandardCharsets.UTF_8);
        } catch (Exception e) {
            return;
        }
        Deque<String[]> open = new ArrayDeque<>();
        String[] lines = text.split("\r?\n", -1);
        for (int i = 0; i < lines.length; i++) {
            String line = lines[i].replaceAll("\"[^\"]*\"?", "\"\"");
            int comment = line.indexOf("//");
            if (comment >= 0) line = line.substring(0, comment);
            if (line.trim().startsWith("|") || line.trim().startsWith("#")) continue;
            Matcher w = WORD.matcher(line);
            while (w.find()) {
                String word = w.group().toLowerCase(Locale.ROOT);
                if (BLOCKS.containsKey(word)) {
                    open.push(new String[] { BLOCKS.get(word), w.group(), String.valueOf(i + 1) });
                } else if (isClosing(word)) {
                    if (open.isEmpty() || !open.peek()[0].equalsIgnoreCase(word)) {
                        marker(file, i + 1, w.group() + " без соответствующего начала блока", "bsl-blocks",
                            "Блоки кода закрываются в порядке, обратном открытию");
                        return;
                    }
                    open.pop();
                }
            }
        }
        if (open.isEmpty()) return;
        StringBuilder fix = new StringBuilder();
        for (String[] block : open) fix.append(block[0]).append(METHOD_ENDS.contains(block[0]) ? "" : ";").append('\n');
        IMarker m = marker(file, Integer.parseInt(open.peek()[2]), "Блок " + open.peek()[1] + " не закрыт", "bsl-blocks",
            "Блоки кода закрываются в порядке, обратном открытию");
        m.setAttribute("quickFix", "Дописать в конец модуля: " + fix.toString().trim().replace('\n', ' '));
        m.setAttribute("fixText", fix.toString());
    }

    private static boolean isClosing(String word) {
        for (String end : BLOCKS.values()) {
            if (end.equalsIgnoreCase(word)) return true;
        }
        return false;
    }

    private static IMarker marker(IFile file, int line, String message, String checkId, String description)
            throws CoreException {
        IMarker m = file.createMarker(IMarker.PROBLEM);
        m.setAttribute(IMarker.SEVERITY, IMarker.SEVERITY_ERROR);
        m.setAttribute(IMarker.MESSAGE, message);
        m.setAttribute(IMarker.LINE_NUMBER, line);
        m.setAttribute("checkId", checkId);
        m.setAttribute("checkDescription", description);
        return m;
    }
}
