package com.galbevo.ps.custom.rsyncdeploy;

import de.galbevo.firstspirit.scheduling.ScheduleTaskExecutionContext;

import java.io.IOException;
import java.nio.file.FileSystems;
import java.nio.file.FileVisitResult;
import java.nio.file.Path;
import java.nio.file.PathMatcher;
import java.nio.file.SimpleFileVisitor;
import java.nio.file.attribute.BasicFileAttributes;
import java.util.ArrayList;
import java.util.List;

/**
 * Collects the sockets below the start folder that lie in a folder whose name matches a glob
 * pattern, or match it themselves. For "ssh-*" under /tmp these are the sockets that ssh-agent
 * keeps at /tmp/ssh-XXXX/agent.PID. Folders that don't match are not entered, and unreadable ones
 * are skipped.
 */
public class FileFinder extends SimpleFileVisitor<Path>
{
	private final ScheduleTaskExecutionContext context;
	private final PathMatcher matcher;
	private final List<Path> matchingPaths = new ArrayList<Path>();
	private Path start;

	public FileFinder(ScheduleTaskExecutionContext context, String pattern)
	{
		this.context = context;
		this.matcher = FileSystems.getDefault().getPathMatcher("glob:" + pattern);
	}

	@Override
	public FileVisitResult preVisitDirectory(Path dir, BasicFileAttributes attrs)
	{
		if (start == null)
		{
			start = dir;
			return FileVisitResult.CONTINUE;
		}
		return matcher.matches(dir.getFileName()) ? FileVisitResult.CONTINUE : FileVisitResult.SKIP_SUBTREE;
	}

	@Override
	public FileVisitResult visitFile(Path file, BasicFileAttributes attrs)
	{
		boolean inMatchingFolder = !file.getParent().equals(start);
		if (attrs.isOther() && (inMatchingFolder || matcher.matches(file.getFileName())))
		{
			context.logDebug("found socket " + file);
			matchingPaths.add(file);
		}
		return FileVisitResult.CONTINUE;
	}

	@Override
	public FileVisitResult visitFileFailed(Path file, IOException exc)
	{
		return FileVisitResult.CONTINUE;
	}

	public List<Path> getMatchingPaths()
	{
		return matchingPaths;
	}
}
