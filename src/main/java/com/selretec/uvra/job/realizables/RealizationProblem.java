/*
 * Pairs a Trouble status with a message; both are set only by the constructor and exposed through
 * getters.
 */
package com.selretec.uvra.job.realizables;

import com.selretec.uvra.job.Trouble;

public class RealizationProblem
{
    private Trouble status;
    private String message;

    public RealizationProblem(Trouble status, String message)
    {
        this.status = status;
        this.message = message;
    }

    public Trouble getStatus()
    {
        return status;
    }

    public String getMessage()
    {
        return message;
    }
}
