#!/usr/bin/env python3
# Stand-in for the OTAWA command-line tools oswa, mkffx, mkff and otawa-config, which cannot be had here.
# It is no WCET analyser: it reads the executable with binutils' objdump -d -l, cuts the task's code and the code of
# every function it calls into basic blocks at each new source line and after each jump, call and return, counts one
# cycle per instruction, multiplies by the bounds of the loops around a block (from the flow facts), and reads each
# frame's size from the prologue's stack adjustments. Flow facts are plain XML:
#   <flowfacts><function name="F"><loop address="0x00001153" bound="8"/></function></flowfacts>
import os
import re
import subprocess
import sys
import xml.etree.ElementTree as ET

SCRIPTS = os.path.join(os.path.dirname(os.path.abspath(__file__)), 'scripts')
HEADER = re.compile(r'^([0-9a-f]+) <(.+)>:$')
SOURCE = re.compile(r'^(\S.*):(\d+)(?: \(discriminator \d+\))?$')
INSTRUCTION = re.compile(r'^\s*([0-9a-f]+):\t[0-9a-f ]+\t(.+)$')
TARGET = re.compile(r'\b([0-9a-f]+) <([^>+]+)(?:\+0x[0-9a-f]+)?>')
PREFIXES = {'bnd', 'notrack', 'rep', 'repz', 'repnz', 'lock'}
COMMENT = re.compile(r'\s+(#\s|//).*$')  # x86 '# 4040 <data>', AArch64 '// b.plast'
RETURN_ADDRESS = [0]  # bytes a call pushes: 8 on x86-64, none on AArch64


def fail(message):
    sys.stderr.write('ERROR: ' + message + '\n')
    sys.exit(1)


class Instruction:
    def __init__(self, address, text, source):
        self.address = address
        self.source = source
        words = [w for w in COMMENT.sub('', text).split() if w not in PREFIXES]
        self.mnemonic = words[0] if words else ''
        self.operands = ' '.join(words[1:])
        target = TARGET.search(self.operands)
        self.target = int(target.group(1), 16) if target else None
        self.callee = target.group(2) if target else None
        m = self.mnemonic
        self.is_return = m.startswith('ret')
        self.is_call = m.startswith('call') or m in ('bl', 'blr')
        self.is_jump = not self.is_call and (m.startswith('j') or m in ('b', 'br', 'cbz', 'cbnz', 'tbz', 'tbnz')
                                             or m.startswith('b.'))
        self.ends_block = self.is_jump or self.is_call or self.is_return

    def stack_adjustment(self):
        """Bytes this instruction takes from the stack pointer: push, sub from sp, or a pre-indexed store."""
        if self.mnemonic.startswith('push'):
            return 8
        pre = re.search(r'\[sp, #-(\d+)\]!', self.operands)
        if pre:
            return int(pre.group(1))
        sub = re.match(r'\$(0x[0-9a-f]+|\d+),%rsp$', self.operands) if self.mnemonic.startswith('sub') else None
        if sub:
            return int(sub.group(1), 0)
        sub = re.match(r'sp, sp, #(0x[0-9a-f]+|\d+)$', self.operands) if self.mnemonic == 'sub' else None
        return int(sub.group(1), 0) if sub else 0


def disassemble(executable):
    """Returns {function name: [Instruction]} from objdump -d -l."""
    try:
        result = subprocess.run(['objdump', '-d', '-l', executable], capture_output=True, text=True)
    except OSError as e:
        fail('cannot run objdump: %s' % e)
    if result.returncode != 0 or not os.path.isfile(executable):
        fail('cannot read executable %s: %s' % (executable, result.stderr.strip()))
    RETURN_ADDRESS[0] = 8 if 'x86-64' in result.stdout[:1000] else 0
    functions, current, source = {}, None, ('??', 0)
    for line in result.stdout.splitlines():
        header = HEADER.match(line)
        if header:
            current = functions.setdefault(header.group(2), [])
            continue
        instruction = INSTRUCTION.match(line)
        if instruction and current is not None:
            current.append(Instruction(int(instruction.group(1), 16), instruction.group(2), source))
            continue
        marker = SOURCE.match(line)
        if marker:
            source = (os.path.basename(marker.group(1)), int(marker.group(2)))
    return functions


def call_closure(functions, names, recursive=True):
    """The named functions and, when recursive, every function they call, each once, in the order found."""
    order = []
    for name in names:
        if name not in functions:
            fail('function %s is no function symbol in the executable' % name)
    pending = list(names)
    while pending:
        name = pending.pop(0)
        if name in order:
            continue
        order.append(name)
        if recursive:
            pending += [i.callee for i in functions[name] if i.is_call and i.callee in functions]
    return order


def loops(instructions):
    """Loop head address -> address of the jump back that closes it."""
    if not instructions:
        return {}
    first = instructions[0].address
    return {i.target: i.address for i in instructions
            if i.is_jump and i.target is not None and first <= i.target <= i.address}


def basic_blocks(instructions):
    blocks, block = [], []
    for instruction in instructions:
        if block and instruction.source != block[-1].source:
            blocks.append(block)
            block = []
        block.append(instruction)
        if instruction.ends_block:
            blocks.append(block)
            block = []
    if block:
        blocks.append(block)
    return blocks


def flow_facts_template(functions, names, recursive):
    root = ET.Element('flowfacts')
    for name in call_closure(functions, names, recursive):
        element = ET.SubElement(root, 'function', name=name)
        for head in sorted(loops(functions[name])):
            ET.SubElement(element, 'loop', address='0x%08x' % head, bound='')
    ET.indent(root)
    return ET.tostring(root, encoding='unicode') + '\n', len(root), len(root.findall('.//loop'))


def read_bounds(path):
    try:
        root = ET.parse(path).getroot()
    except (OSError, ET.ParseError) as e:
        fail('cannot read flow facts %s: %s' % (path, e))
    return {(f.get('name'), int(l.get('address', ''), 16)): l.get('bound', '')
            for f in root.iter('function') for l in f.iter('loop')}


def oswa(args):
    if len(args) < 2:
        fail('usage: oswa EXECUTABLE FUNCTION -s SCRIPT -f FLOWFACTS [--bbtimes-all] [--wcet] [--stack]')
    executable, task, options = args[0], args[1], args[2:]
    value = lambda flag: options[options.index(flag) + 1] if flag in options[:-1] else None
    script, flow_facts = value('-s'), value('-f')
    if script is None or not (os.path.isfile(script) or os.path.isfile(os.path.join(SCRIPTS, script))):
        fail('script %s found neither as given nor in %s' % (script, SCRIPTS))
    if flow_facts is None:
        fail('no flow facts file given (-f)')
    functions = disassemble(executable)
    order = call_closure(functions, [task])
    bounds = read_bounds(flow_facts)
    lines, wcet = [], 0
    for name in order:
        closing = loops(functions[name])
        for head in sorted(closing):
            if not bounds.get((name, head), '').strip().isdigit():
                fail('no numeric bound for the loop at 0x%08x in %s in %s' % (head, name, flow_facts))
        for block in basic_blocks(functions[name]):
            start, end = block[0].address, block[-1].address
            time = len(block)
            for head, back in closing.items():
                if head <= start <= back:
                    time *= int(bounds[(name, head)])
            wcet += time
            source = block[0].source
            lines.append('BB[%08x:%08x][%s:%s:%d] %d' % (start, end, source[0], name, source[1], time))
    if '--bbtimes-all' in options:
        print('\n'.join(lines))
    if '--wcet' in options:
        print('WCET[%s] = %d cycles' % (task, wcet))
    if '--stack' in options:
        print('WCSU[%s] = %d bytes' % (task, stack_usage(functions, task, set())))


def stack_usage(functions, name, path):
    """The frame of name plus the deepest frame chain among the functions it calls (a recursion counts once)."""
    instructions = functions[name]
    frame = RETURN_ADDRESS[0]
    for instruction in instructions:
        if instruction.ends_block:
            break
        frame += instruction.stack_adjustment()
    callees = {i.callee for i in instructions if i.is_call and i.callee in functions and i.callee not in path}
    return frame + max((stack_usage(functions, c, path | {name}) for c in callees), default=0)


def mkff(args, to_file):
    recursive = '-r' in args
    args = [a for a in args if a != '-r']
    output = None
    if to_file:
        if '-f' not in args[:-1]:
            fail('usage: mkffx EXECUTABLE [-r] -f FLOWFACTS FUNCTION...')
        output = args.pop(args.index('-f') + 1)
        args.remove('-f')
    else:
        recursive = True
    if len(args) < 2:
        fail('usage: mkff EXECUTABLE FUNCTION...')
    text, count, loop_count = flow_facts_template(disassemble(args[0]), args[1:], recursive)
    if output is None:
        sys.stdout.write(text)
        return
    try:
        with open(output, 'w') as f:
            f.write(text)
    except OSError as e:
        fail('cannot write flow facts %s: %s' % (output, e))
    sys.stderr.write('mkffx: %d functions with %d loops written to %s\n' % (count, loop_count, output))


if __name__ == '__main__':
    tool, arguments = sys.argv[1], sys.argv[2:]
    if tool == 'otawa-config':
        if arguments == ['--scripts']:
            print(SCRIPTS)
        else:
            fail('usage: otawa-config --scripts')
    elif tool == 'oswa':
        oswa(arguments)
    else:
        mkff(arguments, tool == 'mkffx')
