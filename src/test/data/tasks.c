/* Test data of the analysis jobs: three tasks, one with a loop and a call; compiled with gcc -g at test time. */
int data[16];

static int sum(int n)
{
	int s = 0;
	for (int i = 0; i < n; i++)
		s += data[i];
	return s;
}

int AppTask1(void)
{
	int t = 0;
	for (int k = 0; k < 4; k++)
		t += sum(8);
	return t;
}

int AppTask2(void)
{
	return data[0] * 2 + data[1];
}

int GenericTask(void)
{
	return AppTask2() + sum(2);
}

int main(void)
{
	return AppTask1() + GenericTask();
}
