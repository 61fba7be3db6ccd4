/*
 * Holds a fixed list of realization problems and answers whether a build or a destroy may go
 * ahead, plus a message listing the problems that block each.
 */
package com.selretec.uvra.job;

import com.google.common.base.Predicate;
import com.google.common.collect.ImmutableList;
import com.google.common.collect.Iterables;
import com.google.common.collect.Lists;
import com.selretec.uvra.job.realizables.RealizationProblem;

import java.util.List;

public class VerifyResult
{
	final ImmutableList<RealizationProblem> problems;
	
	public VerifyResult(Iterable<RealizationProblem> problems)
	{
		// ImmutableList.copyOf takes a snapshot and throws NullPointerException if problems or any
		// element is null.
		this.problems = ImmutableList.copyOf(problems);
	}
	
	public boolean canBuild()
	{
		return avoidsTrouble(Trouble.BUILD_WILL_FAIL); 
	}
	
	public boolean canDestroy()
	{
		return avoidsTrouble(Trouble.DESTROY_WILL_FAIL);
	}
	
	/**
	 * True when no problem has the given status, so an empty list allows both build and destroy,
	 * and WARNING problems never block either.
	 */
	private boolean avoidsTrouble(final Trouble excludedTrouble)
	{
		Predicate<RealizationProblem> allowsBuild = new Predicate<RealizationProblem>() 
		{
			@Override
			public boolean apply(RealizationProblem problem)
			{
				return problem.getStatus() != excludedTrouble;
			}
		};
		
		return Iterables.all(problems, allowsBuild);
	}
	
	public String whyCantBuild()
	{
		return messageForProblems(Trouble.BUILD_WILL_FAIL);
	}
	
	public String whyCantDestroy()
	{
		return messageForProblems(Trouble.DESTROY_WILL_FAIL);
	}
	
	private String messageForProblems(final Trouble kindOfTrouble)
	{
		Predicate<RealizationProblem> rightKindOfProblem = 
				new Predicate<RealizationProblem>() 
		{
			@Override
			public boolean apply(RealizationProblem input)
			{
				return input.getStatus() == kindOfTrouble;
			}
		};
		
		List<RealizationProblem> filteredProblems = 
				Lists.newArrayList(Iterables.filter(getProblems(), rightKindOfProblem));
		
		// Each matching message is followed by "; ", so problems "a" and "b" give "a; b; " and no
		// match gives an empty string.
		String message = "";
		for(RealizationProblem problem : filteredProblems)
		{
			message += problem.getMessage() + "; ";
		}
		return message;
	}
	
	public ImmutableList<RealizationProblem> getProblems()
	{
		return problems;
	}
}
