package de.dalritor.kidsmath.app;

import java.util.Random;

/**
 * A very simple Math Problem generator
 */
public class MathHelper {
	public static int ADDITION=0,SUBTRACTION=1,MULTIPLICATION=2,DIVISION=3, RANDOM=99;
	
	private int mode=0;
	private int level=0;
	private int min=1,max=10;
	private int nr1=0,nr2=0;
	Random r=new Random();
	private String problem, answer;
	private int answer_int;

	/**
	 * Out-of-range arguments keep mode 0 and level 0. Mode 99 picks a random operation unlocked by
	 * level: addition up to 4, subtraction from 5, multiplication from 10, division from 15.
	 */
	public MathHelper(Integer mode_req, Integer level_req){
		
		if (mode_req>=0 && mode_req<=99)
			this.mode=mode_req;
		if (level_req>=0 && level_req<=99)
			this.level=level_req;
		
		if (mode_req==RANDOM){
			int m=0;
			if(level>4) m=1;
			if(level>9) m=2;
			if(level>14) m=3;
			this.mode=r.nextInt(m+1);
		}
		// Level 1 becomes 4, so its operands are drawn from 1 to 4.
		if (level<4){
			level=level+3;
		}
		// Upper bound for the operands follows the level
		this.max=level;
		switch (this.mode) {
		case 0:
			addition();
		break;
		case 1:
			subtraction();
		break;
		case 2:
			multiplication();	
		break;
		case 3:
			division();
		break;
		}
		// Any other mode generates nothing: the answer is "0" and getProblem returns "Failure".
		this.answer=String.valueOf(this.answer_int);
	 				
	}//MathHelper
	public String getProblem(){
		if (this.problem==null)this.problem="Failure";
		return this.problem;	
	}
	public String getAnswer(){
		if (this.answer==null)this.answer="";
		return this.answer;	
	}
	
	public int getLevel(){
		return this.level;
	}
	
	
	public int getAnswerInt(){
		return this.answer_int;
	}
	
	private void randomNr1(){
		
		this.nr1=this.r.nextInt(this.max-this.min+1)+min;
	}//randomNr1
	private void randomNr2(){
		this.nr2=this.r.nextInt(this.max-this.min+1)+min;
		
	}//randomNr2
	private void randAll(){
		randomNr1();
		randomNr2();
	}
	private void switchNr(){
		
		int tmp=this.nr2;
		this.nr2=this.nr1;
		this.nr1=tmp;
	}
	private void addition(){
		this.randAll();
		if (level<8)//in der Tutorial-Phase, keine tauschaufgaben (3+5 ist liso schwer zu lernen wie 5+3)
			if (nr1<nr2){
				this.switchNr(); 
			}
		answer_int=nr1+nr2;
		this.problem=String.valueOf(nr1)+" + "+String.valueOf(nr2);
	}//addition
	private void subtraction(){
		this.randAll();
		if (level<40)//no negative values above this level
			if (nr1<nr2){
				this.switchNr(); 
			}
			if (level<12)//In tutorial phase no task = 0!
				if (this.nr1==this.nr2)subtraction();
		this.answer_int=this.nr1-this.nr2;
		this.problem=String.valueOf(this.nr1)+" - "+String.valueOf(this.nr2);
	}//subtraction
	private void multiplication(){
		// Scales the level field itself, so getLevel changes. Level 10 becomes 8, which allows 3 *
		// 5 but redraws 5 * 4.
		level=(int) Math.round(level*0.8);
		this.randAll();
		 
		while(this.nr1+this.nr2>level){ //Core of formula: 10 = Pyramid with 10 as height, 20=2x10 etc
			this.randAll();
		}
		if (level<15) //in the tutorial phase, bigger operand first
			if (this.nr1<this.nr2){
				this.switchNr();
			}
		this.answer_int=this.nr1*this.nr2;
		this.problem=String.valueOf(this.nr1)+" * "+String.valueOf(this.nr2);
		
	}//multiplication
	/**
	 * Built from a product with the larger factor as the answer, so the division is always exact:
	 * 4 * 3 becomes 12 ÷ 3 = 4.
	 */
	private void division(){
		int lvl_tmp=level;
		level=(int) Math.round(level*0.8);
		multiplication();
		if (this.nr1<this.nr2){
			this.switchNr();
		}
		int tmp=this.nr1; //Switch operands
		this.nr1=this.answer_int;
		this.answer_int=tmp;
		this.problem=String.valueOf(this.nr1)+" \u00f7 "+String.valueOf(this.nr2);
		level=lvl_tmp;
	}//division


}//MathHelper
