; Stand-in for the PC-8001 system ROM (R_80). The machine's real firmware can't be had here, so
; this small program lets the emulator start with something to show: it sets up the CRTC and the
; DMA the way the project's CrtController expects, prints a line of text, echoes the keys typed
; through the keyboard matrix (ports 00-09) and beeps (port 40 bit 5) on each key. Nothing more.
; Assembled with the project's own assembler (hal8999.assembler.Z80Assembler) into standin-rom.bin.

TVRAM	EQU	0F300H		; text VRAM: 25 rows of 80 codes and 20 attribute pairs
ROW	EQU	120
LAST	EQU	TVRAM+ROW*25
VARS	EQU	0F200H
PREV	EQU	VARS		; 10 bytes: the rows pressed at the last scan
CUR	EQU	VARS+16		; where the next typed code goes
COL	EQU	VARS+18		; its column

	ORG	0
	DI
	LD	SP,VARS
	LD	A,1		; 80 columns
	OUT	(30H),A
	XOR	A
	OUT	(40H),A
; clear the screen: spaces, a plain attribute at column 0, the other pairs unused
	LD	HL,TVRAM
	LD	C,25
CLRROW:	LD	B,80
CLRCH:	LD	(HL),' '
	INC	HL
	DJNZ	CLRCH
	LD	(HL),0
	INC	HL
	LD	(HL),0
	INC	HL
	LD	B,19
CLRAT:	LD	(HL),80
	INC	HL
	LD	(HL),0
	INC	HL
	DJNZ	CLRAT
	DEC	C
	JR	NZ,CLRROW
; CRTC: reset with 80 codes, 25 rows, 8 lines a row, 20 attribute pairs
	XOR	A
	OUT	(51H),A
	LD	HL,CRTPAR
	LD	B,5
CRT1:	LD	A,(HL)
	OUT	(50H),A
	INC	HL
	DJNZ	CRT1
; DMA channel 2: text VRAM, 3000 bytes, then start the display
	LD	A,80H
	OUT	(68H),A
	LD	A,00H		; TVRAM
	OUT	(64H),A
	LD	A,0F3H
	OUT	(64H),A
	LD	A,0B7H		; 3000-1
	OUT	(65H),A
	LD	A,8BH		; with the read mode bit
	OUT	(65H),A
	LD	A,0A4H
	OUT	(68H),A
	LD	A,20H
	OUT	(51H),A
; the title line
	LD	HL,TITLE
	LD	DE,TVRAM
TTL:	LD	A,(HL)
	OR	A
	JR	Z,TTLEND
	LD	(DE),A
	INC	HL
	INC	DE
	JR	TTL
TTLEND:	LD	HL,TVRAM+ROW*2
	LD	(CUR),HL
	XOR	A
	LD	(COL),A
	LD	HL,PREV
	LD	B,10
CLRKEY:	LD	(HL),A
	INC	HL
	DJNZ	CLRKEY
; scan the keyboard matrix for keys newly down
SCAN:	LD	HL,PREV
	LD	DE,KEYTAB
	LD	C,0
SROW:	IN	A,(C)
	CPL
	LD	B,A
	LD	A,(HL)
	CPL
	AND	B
	LD	(HL),B
	JR	Z,NEXTR
	PUSH	BC
	PUSH	DE
	PUSH	HL
	LD	B,A
HBIT:	RR	B
	JR	C,HGOT
	INC	DE
	JR	HBIT
HGOT:	LD	A,(DE)
	OR	A
	CALL	NZ,KEY
	POP	HL
	POP	DE
	POP	BC
NEXTR:	INC	HL
	LD	A,E
	ADD	A,8
	LD	E,A
	JR	NC,NEXTR1
	INC	D
NEXTR1:	INC	C
	LD	A,C
	CP	10
	JR	NZ,SROW
	JR	SCAN

; shows the code in A at the cursor (RETURN starts a new row) and beeps
KEY:	LD	HL,(CUR)
	CP	0DH
	JR	Z,NEWROW
	LD	(HL),A
	INC	HL
	LD	A,(COL)
	INC	A
	LD	(COL),A
	CP	80
	JR	NZ,KEYEND
	LD	DE,ROW-80
	ADD	HL,DE
	JR	ROWSET
NEWROW:	LD	A,(COL)
	LD	E,A
	LD	D,0
	OR	A
	SBC	HL,DE
	LD	DE,ROW
	ADD	HL,DE
ROWSET:	XOR	A
	LD	(COL),A
	LD	DE,LAST
	PUSH	HL
	OR	A
	SBC	HL,DE
	POP	HL
	JR	C,KEYEND
	LD	HL,TVRAM+ROW*2
KEYEND:	LD	(CUR),HL
; the beeper sounds for about 50 ms
	LD	A,20H
	OUT	(40H),A
	LD	BC,8000
BEEP:	DEC	BC
	LD	A,B
	OR	C
	JR	NZ,BEEP
	XOR	A
	OUT	(40H),A
	RET

CRTPAR:	DB	0CEH, 98H, 07H, 0C0H, 13H
TITLE:	DB	"J80 STAND-IN ROM  -  TYPE ON THE KEYBOARD", 0
; the code of each matrix key, row 0 to 9, bit 0 first (0 = no code)
KEYTAB:	DB	"01234567"
	DB	"89*+=,.", 0DH
	DB	"@ABCDEFG"
	DB	"HIJKLMNO"
	DB	"PQRSTUVW"
	DB	"XYZ[\]^-"
	DB	"01234567"
	DB	"89:;,./_"
	DB	0, 0, 0, 0, 0, 0, 0, 0
	DB	0, 0, 0, 0, 0, 0, " ", 0
