/*
 * Holds per-function timing results: a wcet value, a wcsu value, an address range, a size, an
 * ownBasicBlocks count and a list of BasicBlock entries. Blocks are appended or merged by start
 * address through updateBasicBlock, can be zeroed, and can be sorted by start address, time or ID.
 * They are read back as text, as a count, or as the share of time spent in blocks marked inside
 * the function. Every block method works on the same list, and getBasicBlocks hands that list out
 * directly, so callers edit it too.
 */
package soltavex;

import java.util.ArrayList;
import java.util.Collections;
import java.util.Comparator;
import java.util.List;

public class AnalysisValues 
{
    private String functionName;
    private int wcet;
    private int wcsu;
    private int ownBasicBlocks;
    private String startAddress;
    private String endAddress;
    private int size;
    /**
     * Every constructor creates this list and no setter replaces it, so the sorts below reorder it
     * in place and getBasicBlocksAsString prints it in its current order.
     */
    private List<BasicBlock> basicBlocks;

    /**
     * Leaves the name and addresses null and both wcet and wcsu at 0. It seeds the list with one
     * block from "start" to "end" with time 0, so getBasicBlocksCount reports 1 rather than 0.
     */
    public AnalysisValues() 
    {
        this.basicBlocks = new ArrayList<>();
        this.basicBlocks.add(new BasicBlock("start", "end", 0));
    }
    
    /**
     * Uses the literal addresses "start" and "end" and starts with an empty block list; wcsu
     * starts at -1 here and in the two constructors below.
     */
    public AnalysisValues(String functionName, int val) 
    {
        this.functionName = functionName;
        this.startAddress = "start";
        this.endAddress = "end";
        this.wcet = val;
        this.wcsu = -1;
        this.basicBlocks = new ArrayList<>();
    }
    
    /**
     * Takes a size instead of an end address, so endAddress stays null and getDataForConfig writes
     * "null" in its place.
     */
    public AnalysisValues(String functionName, String startAddress, int size, int val) 
    {
        this.functionName = functionName;
        this.startAddress = startAddress;
        this.size = size;
        this.wcet = val;
        this.wcsu = -1;
        this.basicBlocks = new ArrayList<>();
    }
    
    public AnalysisValues(String functionName, String startAddress, String endAddress, int val)
    {
        this.functionName = functionName;
        this.startAddress = startAddress;
        this.endAddress = endAddress;
        this.wcet = val;
        this.wcsu = -1;
        this.basicBlocks = new ArrayList<>();
    }
    
    public String getFunctionName() 
    {
        return this.functionName;
    }

    public int getWCET() 
    {
        return this.wcet;
    }
    
    public int getWCSU() 
    {
        return this.wcsu;
    }
    
    public String getStartAddress() 
    {
        return this.startAddress;
    }
    
    public String getEndAddress()
    {
        return this.endAddress;
    }
    
    public int getSize()
    {
        return this.size;
    }
    
    /**
     * Produces one comma-separated line per function; wcsu, size and the blocks are not written.
     */
    public String getDataForConfig() 
    {
        return "FUN:" + this.functionName + "," + this.startAddress + "," + this.endAddress + "," + this.wcet + "\n";
    }
    
    public void setFunctionName(String val) 
    {
        this.functionName = val;
    }
    
    public void setWCET(int val) 
    {
        this.wcet = val;
    }
    
    public void setWCSU(int val) 
    {
        this.wcsu = val;
    }
    
    public void setStartAddress(String val)
    {
        this.startAddress = val;
    }
    
    public void setEndAddress(String val)
    {
        this.endAddress = val;
    }
    
    public void setSize(int val)
    {
        this.size = val;
    }
    
    public void setOwnBasicBlocks(int val)
    {
        this.ownBasicBlocks = val;
    }
    
    /**
     * Returns the internal list itself, so additions or removals by the caller change this object.
     */
    public List<BasicBlock> getBasicBlocks()
    {
        return this.basicBlocks;
    }
    
    /**
     * Returns the list size, or -1 if reading the size throws.
     */
    public int getBasicBlocksCount()
    {
        int temp = -1;
        try 
        {
            temp = this.basicBlocks.size();
        }
        catch (Exception e)
        {
            
        }
        return temp;
    }
    
    public int getOwnBasicBlocks()
    {
        return this.ownBasicBlocks;
    }
    
    /**
     * Puts the own count first and the total in brackets, so 4 own blocks out of 7 give "4 (7)".
     */
    public String getBasicBlocksOwnAndCount()
    {
        int count = -1;
        try 
        {
            count = this.basicBlocks.size();
        }
        catch (Exception e)
        {
            
        }
        return this.ownBasicBlocks + " (" + count + ")";
    }
    
    public void addBasicBlock(String start, String end, int time)
    {
        this.basicBlocks.add(new BasicBlock(start, end, time));
    }
    
    /**
     * BasicBlock does not override equals, so only the very same instance is removed; any other
     * object leaves the list unchanged.
     */
    public void removeBasicBlock(Object obj)
    {
        this.basicBlocks.remove(obj);
    }
    
    /**
     * Sets every block's time to 0 but keeps the blocks with their addresses, lines and IDs, so
     * later updateBasicBlock calls accumulate from zero.
     */
    public void resetBasicBlocks()
    {
        int count = 0;
        try 
        {
            count = this.basicBlocks.size();
        }
        catch (Exception e)
        {
            
        }
        if (count > 0)
        {    
            for (int i = 0; i < count; i++)
            {
                this.basicBlocks.get(i).setExecutionTime(0);
            }
        }    
    }
    
    /**
     * Merges a measurement into the first block with the same start address by replacing it with a
     * new object. That object takes the new end address, adds time to the old time, and keeps the
     * old ID, lines and inside flag, so the passed id and lines are used only when no block
     * matches and a new one is appended. For example, a block at 0x10 with time 5 and ID 3,
     * updated with end 0x20, time 7 and ID 9, becomes 0x10:0x20 with time 12 and ID 3.
     */
    public void updateBasicBlock(String start, String end, String lines, int time, int id)
    {
        boolean found = false;
        int count = 0;
        try 
        {
            count = this.basicBlocks.size();
        }
        catch (Exception e)
        {
            
        }
        if (count > 0)
        {    
            BasicBlock obj = new BasicBlock(start, end, time, id);
            for (int i = 0; i < count; i++)
            {
                if (this.basicBlocks.get(i).getStartAddress().equals(start)) 
                {
                    obj.setExecutionTime(this.basicBlocks.get(i).getExecutionTime() + time);
                    obj.setID(this.basicBlocks.get(i).getID());
                    obj.setLines(this.basicBlocks.get(i).getLines());
                    obj.setIsInsideFunction(this.basicBlocks.get(i).getIsInsideFunction());
                    this.basicBlocks.set(i, obj);
                    found = true;
                    // Stops at the first match, so a later block with the same start address is
                    // left as it is.
                    break;
                }
            }
        }    
        if (!found)
        {    
            this.basicBlocks.add(new BasicBlock(start, end, lines, time, id));
        }    
    }     
    
    public String getBasicBlocksAsString(int printCount)
    {
        int count = 0;
        String temp = "";
        try 
        {
            count = this.basicBlocks.size();
        }
        catch (Exception e)
        {
            
        }
        if (count > 0)
        {    
            // printCount limits the output only when it lies between 1 and the list size; 0,
            // negatives or larger values print every block. With 5 blocks, printCount 3 prints 3
            // lines and printCount 8 prints all 5.
            if ((printCount <= count)&&(printCount >= 1))
            {
                count = printCount;
            }
                
            for (int i = 0; i < count; i++)
            {
                temp += "BB[" + this.basicBlocks.get(i).getStartAddress() + ":"  
                        + this.basicBlocks.get(i).getEndAddress() + "]["
                        + this.basicBlocks.get(i).getLines() + "] "
                        + this.basicBlocks.get(i).getExecutionTime() + "\n";
            }
        }
                
        return temp;
    }
        
    /**
     * Compares addresses as strings, so the order is lexicographic: "100" sorts before "99", and
     * address text of different lengths may not follow numeric order.
     */
    public void sortBasicBlocksByStartAddress()
    {
        Collections.sort(this.basicBlocks, new Comparator<BasicBlock>() 
        {
            @Override
            public int compare(BasicBlock bb1, BasicBlock bb2) 
            {
                return bb1.getStartAddress().compareTo(bb2.getStartAddress());
            }
        });
    }  
        
    /**
     * The arguments are swapped in the comparison so the largest time comes first.
     */
    public void sortBasicBlocksByExecutionTimeDescending()
    {
        Collections.sort(this.basicBlocks, new Comparator<BasicBlock>() 
        {
            @Override
            public int compare(BasicBlock bb1, BasicBlock bb2) 
            {
                return Integer.compare(bb2.getExecutionTime(), bb1.getExecutionTime()); //sort items
            }
        });
    }
    
    /**
     * Blocks added through addBasicBlock and the block seeded by the default constructor carry ID
     * -1, so they sort ahead of numbered blocks.
     */
    public void sortBasicBlocksByID()
    {
        Collections.sort(this.basicBlocks, new Comparator<BasicBlock>() 
        {
            @Override
            public int compare(BasicBlock bb1, BasicBlock bb2) 
            {
                return Integer.compare(bb1.getID(), bb2.getID()); //sort items
            }
        });
    }

    // Percentage of the total execution time spent in blocks inside the function; -1 if there are no blocks or no time
    public float getExecutionTimeRatio()
    {
        int count = 0; 
        float temp = -1;
        try 
        {
            count = this.basicBlocks.size();
        }
        catch (Exception e)
        {
            
        }
        if (count > 0)
        {
            int inTime = 0;
            int allTime = 0;

            for (int i = 0; i < count; i++)
            {
                if (this.basicBlocks.get(i).getIsInsideFunction()) 
                {
                    inTime += this.basicBlocks.get(i).getExecutionTime();
                }    
                allTime += this.basicBlocks.get(i).getExecutionTime();
            }    
            // For example, 30 of 120 time units inside the function gives 25.0. If every block has
            // time 0, there is nothing to divide and the ratio stays -1.
            if (allTime > 0) temp = ((float)(inTime * 100)) / allTime;
        }
        return temp;
    }
}
