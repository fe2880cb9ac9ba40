/*
 * Holds a folder name, a file name and an integer kind, with plain getters and setters.
 */
package com.dalvivo.actibook.entity;

public class FileList {

    /**
     * foldername starts empty and kind at 1, while file stays null until set.
     */
    private String foldername="";
    private String file;
    private int kind=1;

    public FileList(){
    }

    public String getFoldername(){
        return foldername;
    }

    public void setFoldername(String foldername){
        this.foldername = foldername;
    }

    public String getFile(){
        return file;
    }

    public void setFile(String file){
        this.file = file;
    }

    public int getKind(){
        return kind;
    }

    public void setKind(int kind){
        this.kind = kind;
    }
}
