/*
 * Holds one basic block's address range, a lines entry, an accumulated execution time, an ID and a
 * flag for whether the block lies inside the analysed function; AnalysisValues builds, merges,
 * sorts and sums these.
 */
package soltavex;

public class BasicBlock 
{
    private String startAddress;
    private String endAddress;
    private String lines;
    /**
     * Summed across repeated AnalysisValues.updateBasicBlock calls and set back to 0 by
     * resetBasicBlocks.
     */
    private int executionTime;
    private int id;
    /**
     * Only blocks with this flag set count toward the inside share in getExecutionTimeRatio.
     */
    private boolean isInsideFunction;
    
    /**
     * Leaves the addresses and lines null, time and ID 0 and the flag false, while every other
     * constructor sets the ID to -1 unless one is passed in.
     */
    public BasicBlock() 
    {
        
    }    
    
    public BasicBlock(String startA, String endA) 
    {
        this.startAddress = startA;
        this.endAddress = endA;
        this.id = -1;
        this.isInsideFunction = false;
    }    
    
    public BasicBlock(String startA, String endA, int execTime)
    {
        this.startAddress = startA;
        this.endAddress = endA;
        this.executionTime = execTime;
        this.id = -1;
        this.isInsideFunction = false;
    }
    
    public BasicBlock(String startA, String endA, int execTime, int id)
    {
        this.startAddress = startA;
        this.endAddress = endA;
        this.executionTime = execTime;
        this.id = id;
        this.isInsideFunction = false;
    }
    
    public BasicBlock(String startA, String endA, String lines, int execTime, int id)
    {
        this.startAddress = startA;
        this.endAddress = endA;
        this.lines = lines;
        this.executionTime = execTime;
        this.id = id;
        this.isInsideFunction = false;
    }
    
    public BasicBlock(String startA, String endA, String lines, int execTime, int id, boolean isFunction)
    {
        this.startAddress = startA;
        this.endAddress = endA;
        this.lines = lines;
        this.executionTime = execTime;
        this.id = id;
        this.isInsideFunction = isFunction;
    }
    
    public String getStartAddress()
    {
        return startAddress;
    }
    
    public String getEndAddress()
    {
        return endAddress;
    }
    
    public String getLines()
    {
        return lines;
    }
    
    // Text between the first and the last ':' of the lines entry
    public String getFunctionNameFromLines()
    {
        // For "file.c:main:12" this returns "main". With fewer than two colons the end index falls
        // before the start index and substring throws; null lines also throw.
        return this.lines.substring(this.lines.indexOf(':') + 1, this.lines.lastIndexOf(':'));
    }
    
    public int getExecutionTime()
    {
        return executionTime;
    }
    
    public int getID()
    {
        return id;
    }
    
    public boolean getIsInsideFunction()
    {
        return isInsideFunction;
    }
    
    public void setStartAddress(String val)
    {
        this.startAddress = val;
    }
    
    public void setEndAddress(String val)
    {
        this.endAddress = val;
    }
    
    public void setLines(String val)
    {
        this.lines = val;
    }
    
    public void setExecutionTime(int val)
    {
        this.executionTime = val;
    }
  
    public void setID(int val)
    {
        this.id = val;
    }
    
    public void setIsInsideFunction(boolean val)
    {
        this.isInsideFunction = val;
    }
}
